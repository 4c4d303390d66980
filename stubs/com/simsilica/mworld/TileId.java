// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.util.function.Consumer;

import com.simsilica.mathd.Vec3i;

/**
 * A 1024 x 1024 block area of the surface, all heights. The id packs the tile's x and z
 * grid coordinates into one long.
 */
public final class TileId extends GridId {

    private static final long serialVersionUID = 1L;

    static final int SIZE = 1024;

    public TileId( long id ) {
        super(id, SIZE);
    }

    static TileId fromTile( int x, int z ) {
        return new TileId(pack(x, z));
    }

    public static TileId fromWorld( Vec3i world ) {
        return fromTile(Math.floorDiv(world.x, SIZE), Math.floorDiv(world.z, SIZE));
    }

    public static TileId fromWorld( double x, double y, double z ) {
        return fromTile((int)Math.floor(x / SIZE), (int)Math.floor(z / SIZE));
    }

    public SedectileId getSedectileId() {
        return SedectileId.fromSedectile(Math.floorDiv(getX(), SedectileId.TILES),
                                         Math.floorDiv(getZ(), SedectileId.TILES));
    }

    /**
     * Visits this tile and every tile within radius tiles of it in x and z.
     */
    public void visitNeighbors( int radius, Consumer<TileId> visitor ) {
        int x = getX();
        int z = getZ();
        for( int i = -radius; i <= radius; i++ ) {
            for( int k = -radius; k <= radius; k++ ) {
                visitor.accept(fromTile(x + i, z + k));
            }
        }
    }
}
