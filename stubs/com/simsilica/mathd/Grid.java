// Stand-in for the math library: written from this project's calls.
package com.simsilica.mathd;

import java.io.Serializable;

/**
 * A regular grid of cells, each xSize by ySize by zSize world units, with
 * cell (0, 0, 0) starting at the world origin.
 *
 * A cell id packs the cell coordinates into one long: the high 32 bits hold
 * x + y * 2^24 (x cells within +/-2^23, y cells within +/-2^7) and the low 32
 * bits hold z. For the y cell 0 that is (x << 32) | (z & 0xFFFFFFFF), the
 * same id as the world's columns (ColumnId) when the cells are 32 wide.
 */
public class Grid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int xSize;
    private final int ySize;
    private final int zSize;

    public Grid( int xSize, int ySize, int zSize ) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    /**
     * Returns the id of the cell that holds the world position.
     */
    public long worldToId( Vec3d world ) {
        long cx = (long)Math.floor(world.x / xSize);
        long cy = (long)Math.floor(world.y / ySize);
        long cz = (long)Math.floor(world.z / zSize);
        long high = cx + (cy << 24);
        return (high << 32) | (cz & 0xFFFFFFFFL);
    }
}
