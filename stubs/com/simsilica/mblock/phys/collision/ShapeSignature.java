// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys.collision;

import com.google.common.base.MoreObjects;

/**
 *  Which of the 4x4x4 sub-cells of a block are solid, one bit each
 *  (bit x + 4 * y + 16 * z).
 */
public class ShapeSignature implements Cloneable {

    static final long FULL = -1L;

    private long bits;

    public ShapeSignature( long bits ) {
        this.bits = bits;
    }

    public void set( int x, int y, int z ) {
        bits |= 1L << index(x, y, z);
    }

    public void unset( int x, int y, int z ) {
        bits &= ~(1L << index(x, y, z));
    }

    boolean isSet( int x, int y, int z ) {
        return (bits & (1L << index(x, y, z))) != 0;
    }

    long getBits() {
        return bits;
    }

    /**
     *  The number of sub-cells that differ.
     */
    int distance( ShapeSignature other ) {
        return Long.bitCount(bits ^ other.bits);
    }

    private static int index( int x, int y, int z ) {
        return x + 4 * y + 16 * z;
    }

    @Override
    public ShapeSignature clone() {
        return new ShapeSignature(bits);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof ShapeSignature && ((ShapeSignature)o).bits == bits;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bits);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("bits", Long.toHexString(bits))
                .add("count", Long.bitCount(bits))
                .toString();
    }
}
