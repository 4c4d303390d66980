package zenratia.world;

import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.insert.TerrainMerge;

/**
 *  Merges the top of an insert into a tile's terrain image.  Where the insert
 *  reaches as high as the ground or higher, its top becomes the surface: the
 *  elevation is raised to it and the type becomes the insert's, keeping the
 *  wetness and frost of the ground.  Where higher ground covers the insert the
 *  ground stays the surface, since inserts only carve inside their own box.
 *  Nothing is changed when the image already holds the merged values, so a
 *  tile that is built again is not marked changed.
 */
public class InsertTerrainMerge implements TerrainMerge {

    public InsertTerrainMerge() {
    }

    @Override
    public void merge( TerrainImage terrain, int x, int z, int elevation, int type ) {
        // Only a strictly lower insert top leaves the ground as it is; an equal top still takes
        // over the type.
        if( elevation < terrain.getElevation(x, z) ) {
            return;
        }
        int old = terrain.getType(x, z);
        // Foliage is dropped for the built-over top, while the wetness and frost carry over from
        // the old type.
        int merged = TerrainTypes.encode(TerrainTypes.getBaseType(type), 0,
                                         TerrainTypes.getWetnessLevel(old), TerrainTypes.isFrozen(old));
        // Each setter runs only on a real change.
        if( elevation != terrain.getElevation(x, z) ) {
            terrain.setElevation(x, z, elevation);
        }
        if( merged != old ) {
            terrain.setType(x, z, merged);
        }
    }
}
