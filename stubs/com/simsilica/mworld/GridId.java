// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.io.Serializable;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;

/**
 * The id of a square cell of a regular grid over the surface, all heights: it packs the
 * cell's x and z grid coordinates into one long. Ids of one kind are equal when their
 * cells are.
 */
abstract class GridId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final int size;

    GridId( long id, int size ) {
        this.id = id;
        this.size = size;
    }

    static long pack( int x, int z ) {
        return ((long)x << 32) | (z & 0xffffffffL);
    }

    public long getId() {
        return id;
    }

    int getX() {
        return (int)(id >> 32);
    }

    int getZ() {
        return (int)id;
    }

    /**
     * The world location of the cell's low corner (y = 0).
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(getX() * size, 0, getZ() * size);
    }

    @Override
    public boolean equals( Object o ) {
        return o != null && o.getClass() == getClass() && ((GridId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", getX())
                .add("z", getZ())
                .toString();
    }
}
