// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.io.Serializable;
import java.util.function.Consumer;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;

/**
 * A 1024 x 1024 block area of the surface, all heights. The id packs the tile's x and z
 * grid coordinates into one long.
 */
public final class TileId implements Serializable {

    private static final long serialVersionUID = 1L;

    static final int SIZE = 1024;

    private final long id;

    public TileId( long id ) {
        this.id = id;
    }

    static TileId fromTile( int x, int z ) {
        return new TileId(((long)x << 32) | (z & 0xffffffffL));
    }

    public static TileId fromWorld( Vec3i world ) {
        return fromTile(Math.floorDiv(world.x, SIZE), Math.floorDiv(world.z, SIZE));
    }

    public static TileId fromWorld( double x, double y, double z ) {
        return fromTile((int)Math.floor(x / SIZE), (int)Math.floor(z / SIZE));
    }

    public long getId() {
        return id;
    }

    int getTileX() {
        return (int)(id >> 32);
    }

    int getTileZ() {
        return (int)id;
    }

    /**
     * The world location of the tile's low corner (y = 0).
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(getTileX() * SIZE, 0, getTileZ() * SIZE);
    }

    public SedectileId getSedectileId() {
        return SedectileId.fromSedectile(Math.floorDiv(getTileX(), SedectileId.TILES),
                                         Math.floorDiv(getTileZ(), SedectileId.TILES));
    }

    /**
     * Visits this tile and every tile within radius tiles of it in x and z.
     */
    public void visitNeighbors( int radius, Consumer<TileId> visitor ) {
        int x = getTileX();
        int z = getTileZ();
        for( int i = -radius; i <= radius; i++ ) {
            for( int k = -radius; k <= radius; k++ ) {
                visitor.accept(fromTile(x + i, z + k));
            }
        }
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof TileId && ((TileId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", getTileX())
                .add("z", getTileZ())
                .toString();
    }
}
