// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;

/**
 * A region of 16 x 16 tiles (16384 x 16384 blocks). The id packs its x and z grid
 * coordinates into one long.
 */
public final class SedectileId extends GridId {

    private static final long serialVersionUID = 1L;

    static final int TILES = 16;
    static final int SIZE = TILES * TileId.SIZE;

    // Sedectiles are grouped 16 x 16 to a directory cell.
    private static final int CELL = 16;

    private SedectileId( long id ) {
        super(id, SIZE);
    }

    static SedectileId fromSedectile( int x, int z ) {
        return new SedectileId(pack(x, z));
    }

    public static SedectileId fromWorld( Vec3i world ) {
        return fromSedectile(Math.floorDiv(world.x, SIZE), Math.floorDiv(world.z, SIZE));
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
}
