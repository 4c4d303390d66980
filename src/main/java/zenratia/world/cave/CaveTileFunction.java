/*
 * Copies into a high resolution tile's morphology layer each cave element whose cell box overlaps
 * the tile's square in x and z. The tile's sedectile is found through the shared SedectileManager.
 * That sedectile lists the cave network ids indexed for this tile, and each id is resolved through
 * the manager's features. Layers whose load version is zero or more, and tiles without a layer,
 * are left alone.
 */
package zenratia.world.cave;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.morph.Morphology;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import zenratia.world.cave.CaveNetworkGenerator.CaveNetwork;
import zenratia.world.tile.FeatureId;
import zenratia.world.tile.Sedectile;
import zenratia.world.tile.SedectileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the parts of the cave networks that touch a high resolution tile to the tile's
 * morphology layer, which must already be loaded. Caves only change cells under the ground, so
 * lower resolution tiles get nothing. A layer loaded from disk already holds its caves.
 */
public class CaveTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(CaveTileFunction.class);

    /**
     * The edge of a tile in world cells along x and z. The overlap test spans from origin to
     * origin plus this, end exclusive.
     */
    private static final int TILE_SIZE = 1024;

    private SedectileManager sedectileManager;

    public CaveTileFunction( SedectileManager sedectileManager ) {
        this.sedectileManager = sedectileManager;
    }

    @Override
    public void accept( Tile tile ) {
        if( tile.getResolution() != Resolution.High ) {
            return;
        }
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null ) {
            log.warn("No morphology layer on:" + tile);
            return;
        }
        // Only a layer with a negative load version gets caves. Any other layer is skipped so that
        // its morphologies are not added twice.
        if( layer.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        TileId tileId = tile.getTileId();
        // The tile's corner in world cells, which is the lower bound of the overlap test below.
        Vec3i origin = tileId.getWorld(null);
        Sedectile sedectile = sedectileManager.getSedectile(tileId.getSedectileId());
        int count = 0;
        // A network indexed for this tile may still reach beyond it, so each of its elements is
        // tested on its own.
        for( FeatureId<CaveNetwork> id : sedectile.getFeatureIds(tileId, CaveNetwork.class) ) {
            CaveNetwork network = sedectileManager.getFeatures().getFeature(id, CaveNetwork.class);
            // An id with no stored network is logged and skipped, so the tile's other networks are
            // still added.
            if( network == null ) {
                log.warn("Missing cave network:" + id);
                continue;
            }
            for( Morphology m : network.elements ) {
                Vec3i min = m.getMin();
                Vec3i max = m.getMax();
                // Only x and z are compared, so y never excludes an element. Example: origin.x
                // 1024, min.x 1020, max.x 1025 gives 1025 > 1024 and 1020 < 2048, so the element
                // overlaps.
                if( max.x > origin.x && min.x < origin.x + TILE_SIZE
                    && max.z > origin.z && min.z < origin.z + TILE_SIZE ) {
                    layer.addMorphology(m);
                    count++;
                }
            }
        }
        if( count > 0 ) {
            log.info("Added " + count + " cave parts to:" + tileId);
        }
    }
}
