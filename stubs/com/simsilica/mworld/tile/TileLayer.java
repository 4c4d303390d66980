// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

/**
 * Data that a TileLayerDb keeps for each tile.
 */
public interface TileLayer {

    public Version getVersion();
}
