// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

/**
 * The level of detail of a tile: how many blocks apart its image samples are.
 */
public enum Resolution {
    High(1), Low(32);

    private final int spacing;

    private Resolution( int spacing ) {
        this.spacing = spacing;
    }

    /**
     * Blocks between two samples.
     */
    public int getSpacing() {
        return spacing;
    }

    /**
     * Samples along one side of a tile.
     */
    public int getSize() {
        return Tile.SIZE / spacing;
    }
}
