// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.io.Serializable;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;

/**
 * A 32 x 32 x 32 cell block of the world, by its leaf grid coordinates.
 */
public final class LeafId implements Serializable {

    private static final long serialVersionUID = 1L;

    static final int SIZE = 32;

    private final int x;
    private final int y;
    private final int z;

    LeafId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The world location of the leaf's low corner.
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(x * SIZE, y * SIZE, z * SIZE);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof LeafId) ) {
            return false;
        }
        LeafId other = (LeafId)o;
        return other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", x)
                .add("y", y)
                .add("z", z)
                .toString();
    }
}
