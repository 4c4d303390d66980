// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

/**
 * The images every tile holds: the ground, and the fluid above it.
 */
public enum TerrainImageType {
    Terrain, Fluid
}
