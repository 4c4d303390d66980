// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.google.common.base.MoreObjects;

/**
 * The cells and fluids of one 32 x 32 x 32 leaf, in leaf-local coordinates.
 * The arrays are only made when a first non-zero value is written.
 */
public class LeafData {

    private static final int SIZE = LeafId.SIZE;
    private static final int COUNT = SIZE * SIZE * SIZE;

    private final LeafId leafId;
    private int[] cells;
    private int[] fluids;
    private int cellCount;
    private int fluidCount;

    LeafData( LeafId leafId ) {
        this.leafId = leafId;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    private static int index( int x, int y, int z ) {
        return (y * SIZE + z) * SIZE + x;
    }

    public int getCell( int x, int y, int z ) {
        int[] array = cells;
        return array == null ? 0 : array[index(x, y, z)];
    }

    public synchronized void setCell( int x, int y, int z, int value ) {
        if( cells == null ) {
            if( value == 0 ) {
                return;
            }
            cells = new int[COUNT];
        }
        int i = index(x, y, z);
        int old = cells[i];
        cells[i] = value;
        if( old == 0 && value != 0 ) {
            cellCount++;
        } else if( old != 0 && value == 0 ) {
            cellCount--;
        }
    }

    /**
     * The fluid value (fluid type and level) at a cell, 0 for none.
     */
    public int getFluid( int x, int y, int z ) {
        int[] array = fluids;
        return array == null ? 0 : array[index(x, y, z)];
    }

    public synchronized void setFluid( int x, int y, int z, int value ) {
        if( fluids == null ) {
            if( value == 0 ) {
                return;
            }
            fluids = new int[COUNT];
        }
        int i = index(x, y, z);
        int old = fluids[i];
        fluids[i] = value;
        if( old == 0 && value != 0 ) {
            fluidCount++;
        } else if( old != 0 && value == 0 ) {
            fluidCount--;
        }
    }

    /**
     * True when the leaf holds no cells and no fluid.
     */
    public boolean isEmpty() {
        return cellCount == 0 && fluidCount == 0;
    }

    synchronized void write( DataOutputStream out ) throws IOException {
        writeArray(cellCount == 0 ? null : cells, out);
        writeArray(fluidCount == 0 ? null : fluids, out);
    }

    synchronized void read( DataInputStream in ) throws IOException {
        cells = readArray(in);
        fluids = readArray(in);
        cellCount = count(cells);
        fluidCount = count(fluids);
    }

    private static void writeArray( int[] array, DataOutputStream out ) throws IOException {
        out.writeBoolean(array != null);
        if( array != null ) {
            for( int v : array ) {
                out.writeInt(v);
            }
        }
    }

    private static int[] readArray( DataInputStream in ) throws IOException {
        if( !in.readBoolean() ) {
            return null;
        }
        int[] array = new int[COUNT];
        for( int i = 0; i < COUNT; i++ ) {
            array[i] = in.readInt();
        }
        return array;
    }

    private static int count( int[] array ) {
        int result = 0;
        if( array != null ) {
            for( int v : array ) {
                if( v != 0 ) {
                    result++;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("leafId", leafId)
                .add("cells", cellCount)
                .add("fluids", fluidCount)
                .toString();
    }
}
