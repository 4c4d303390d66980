// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.io.Serializable;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;

/**
 * A region of 16 x 16 tiles (16384 x 16384 blocks). The id packs its x and z grid
 * coordinates into one long.
 */
public final class SedectileId implements Serializable {

    private static final long serialVersionUID = 1L;

    static final int TILES = 16;
    static final int SIZE = TILES * TileId.SIZE;

    // Sedectiles are grouped 16 x 16 to a directory cell.
    private static final int CELL = 16;

    private final long id;

    private SedectileId( long id ) {
        this.id = id;
    }

    static SedectileId fromSedectile( int x, int z ) {
        return new SedectileId(((long)x << 32) | (z & 0xffffffffL));
    }

    public static SedectileId fromWorld( Vec3i world ) {
        return fromSedectile(Math.floorDiv(world.x, SIZE), Math.floorDiv(world.z, SIZE));
    }

    public long getId() {
        return id;
    }

    private int getX() {
        return (int)(id >> 32);
    }

    private int getZ() {
        return (int)id;
    }

    /**
     * The world location of the sedectile's low corner (y = 0).
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(getX() * SIZE, 0, getZ() * SIZE);
    }

    /**
     * The directory cell that groups neighbouring sedectiles for storage.
     */
    public Vec3i getCell( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(Math.floorDiv(getX(), CELL), 0, Math.floorDiv(getZ(), CELL));
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof SedectileId && ((SedectileId)o).id == id;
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
