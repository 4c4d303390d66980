// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;

import java.util.Arrays;

/**
 * A box of packed cell values (see MaskUtils), 0 meaning empty. Cells are stored
 * x fastest, then z, then y.
 */
public class CellArray implements CellData, Cloneable {

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private int[] cells;

    public CellArray( int size ) {
        this(size, size, size);
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public Vec3i getSize() {
        return new Vec3i(sizeX, sizeY, sizeZ);
    }

    private boolean contains( int x, int y, int z ) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    private int index( int x, int y, int z ) {
        if( !contains(x, y, z) ) {
            throw new IndexOutOfBoundsException("Cell " + x + ", " + y + ", " + z
                                                + " outside of " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        return (y * sizeZ + z) * sizeX + x;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        return cells[index(x, y, z)];
    }

    /**
     * Returns defaultValue for a location outside of the array.
     */
    public int getCell( int x, int y, int z, int defaultValue ) {
        if( !contains(x, y, z) ) {
            return defaultValue;
        }
        return cells[index(x, y, z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        cells[index(x, y, z)] = value;
    }

    public void clear( int value ) {
        Arrays.fill(cells, value);
    }

    @Override
    public CellArray clone() {
        try {
            CellArray result = (CellArray)super.clone();
            result.cells = cells.clone();
            return result;
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException("Error cloning cells", e);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("sizeX", sizeX)
                .add("sizeY", sizeY)
                .add("sizeZ", sizeZ)
                .toString();
    }
}
