// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

/**
 * One step of building a tile: fills or changes its images and layers.
 */
@FunctionalInterface
public interface TileFunction {

    public void accept( Tile tile );
}
