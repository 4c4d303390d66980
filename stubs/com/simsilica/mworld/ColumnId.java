// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.util.function.Consumer;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 * A 32 x 32 block column of the world, all heights. The id packs the column's x and z
 * grid coordinates into one long.
 */
public final class ColumnId extends GridId {

    private static final long serialVersionUID = 1L;

    static final int SIZE = LeafId.SIZE;

    ColumnId( long id ) {
        super(id, SIZE);
    }

    static ColumnId fromColumn( int x, int z ) {
        return new ColumnId(pack(x, z));
    }

    public static ColumnId fromWorld( Vec3i world ) {
        return fromColumn(Math.floorDiv(world.x, SIZE), Math.floorDiv(world.z, SIZE));
    }

    public static ColumnId fromWorld( Vec3d world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    public static ColumnId fromWorld( double x, double y, double z ) {
        return fromColumn((int)Math.floor(x / SIZE), (int)Math.floor(z / SIZE));
    }

    /**
     * The column's low corner relative to its tile's corner, 0 to 992 in x and z.
     */
    public Vec3i getTileLocal( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(Math.floorMod(getX() * SIZE, TileId.SIZE), 0,
                         Math.floorMod(getZ() * SIZE, TileId.SIZE));
    }

    public TileId getTileId() {
        return TileId.fromWorld(getWorld(null));
    }

    /**
     * Visits this column and every column within radius columns of it in x and z.
     */
    public void visitNeighbors( int radius, Consumer<ColumnId> visitor ) {
        int x = getX();
        int z = getZ();
        for( int i = -radius; i <= radius; i++ ) {
            for( int k = -radius; k <= radius; k++ ) {
                visitor.accept(fromColumn(x + i, z + k));
            }
        }
    }
}
