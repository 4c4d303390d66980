// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

/**
 * Packing of a cell value: bits 0-11 hold the block type index, bits 12-17 the
 * side mask (Direction bit masks: set means that side of the cell is exposed).
 * The bits from 18 up are not used here and are kept as they are, so the world can
 * put light or generation flags there.
 */
public class MaskUtils {

    static final int TYPE_MASK = 0xfff;
    static final int SIDE_SHIFT = 12;
    static final int SIDE_MASK = 0x3f << SIDE_SHIFT;

    private MaskUtils() {
    }

    public static int getType( int value ) {
        return value & TYPE_MASK;
    }

    /**
     * Returns value with its side bits replaced by sideMask.
     */
    public static int setSideMask( int value, int sideMask ) {
        return (value & ~SIDE_MASK) | ((sideMask << SIDE_SHIFT) & SIDE_MASK);
    }

    /**
     * Sets the side bits of every non-empty cell: a side is exposed when the cell
     * next to it is empty or outside the array.
     */
    public static void calculateSideMasks( CellArray cells ) {
        Direction[] dirs = Direction.values();
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    int value = cells.getCell(x, y, z);
                    if( getType(value) == 0 ) {
                        continue;
                    }
                    int sides = 0;
                    for( Direction dir : dirs ) {
                        int neighbor = cells.getCell(x + dir.dx, y + dir.dy, z + dir.dz, 0);
                        if( getType(neighbor) == 0 ) {
                            sides |= dir.getBitMask();
                        }
                    }
                    cells.setCell(x, y, z, setSideMask(value, sides));
                }
            }
        }
    }
}
