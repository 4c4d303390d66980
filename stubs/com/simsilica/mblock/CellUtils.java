// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

/**
 * Rotated and mirrored copies of cell arrays. Positions move and the side bits of
 * each cell value turn with them; the block types stay as they are.
 */
public class CellUtils {

    private static final Direction[] TURN = { Direction.North, Direction.East,
                                              Direction.South, Direction.West };

    private CellUtils() {
    }

    /**
     * Returns a copy turned about the y axis by quarterTurns, each turn taking
     * North to East (x' = sizeZ - 1 - z, z' = x).
     */
    public static CellArray rotate( CellArray cells, int quarterTurns ) {
        int turns = ((quarterTurns % 4) + 4) % 4;
        CellArray result = cells;
        for( int t = 0; t < turns; t++ ) {
            result = rotateOnce(result);
        }
        return result == cells ? cells.clone() : result;
    }

    private static CellArray rotateOnce( CellArray cells ) {
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        CellArray result = new CellArray(sz, sy, sx);
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int value = cells.getCell(x, y, z);
                    result.setCell(sz - 1 - z, y, x, turnSides(value));
                }
            }
        }
        return result;
    }

    private static int turnSides( int value ) {
        int sides = (value & MaskUtils.SIDE_MASK) >>> MaskUtils.SIDE_SHIFT;
        int turned = sides & (Direction.Up.getBitMask() | Direction.Down.getBitMask());
        for( int i = 0; i < TURN.length; i++ ) {
            if( (sides & TURN[i].getBitMask()) != 0 ) {
                turned |= TURN[(i + 1) % TURN.length].getBitMask();
            }
        }
        return MaskUtils.setSideMask(value, turned);
    }

    /**
     * Returns a copy mirrored along x: East and West swap.
     */
    public static CellArray mirrorX( CellArray cells ) {
        return mirror(cells, true, Direction.East, Direction.West);
    }

    /**
     * Returns a copy mirrored along z: North and South swap.
     */
    public static CellArray mirrorZ( CellArray cells ) {
        return mirror(cells, false, Direction.North, Direction.South);
    }

    private static CellArray mirror( CellArray cells, boolean alongX, Direction a, Direction b ) {
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        CellArray result = new CellArray(sx, sy, sz);
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int value = swapSides(cells.getCell(x, y, z), a, b);
                    if( alongX ) {
                        result.setCell(sx - 1 - x, y, z, value);
                    } else {
                        result.setCell(x, y, sz - 1 - z, value);
                    }
                }
            }
        }
        return result;
    }

    private static int swapSides( int value, Direction a, Direction b ) {
        int sides = (value & MaskUtils.SIDE_MASK) >>> MaskUtils.SIDE_SHIFT;
        int swapped = sides & ~(a.getBitMask() | b.getBitMask());
        if( (sides & a.getBitMask()) != 0 ) {
            swapped |= b.getBitMask();
        }
        if( (sides & b.getBitMask()) != 0 ) {
            swapped |= a.getBitMask();
        }
        return MaskUtils.setSideMask(value, swapped);
    }
}
