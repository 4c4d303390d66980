// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.Tile;

/**
 * A change to the shape of the world over a bounded world area: it may change the
 * terrain images of the tiles it touches, the cells of generated columns, or both.
 */
public interface Morphology {

    /**
     * The low corner of the area, inclusive.
     */
    public Vec3i getMin();

    /**
     * The high corner of the area, exclusive.
     */
    public Vec3i getMax();

    /**
     * Changes the terrain images of a tile that the area touches.
     */
    public default void applyTerrain( Tile tile ) {
    }

    /**
     * Returns the new value of the cell at world x, y, z inside the area.
     */
    public default int applyCell( int x, int y, int z, int cell ) {
        return cell;
    }
}
