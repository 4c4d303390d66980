package zenratia.world.tile;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.db.SpoolingObjectDb;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sedectiles within radius of a center sedectile, loaded through the sedectile db, that the
 * workspace functions read and fill while the center is completed. Added features are indexed
 * into the sedectiles of their affected tiles at once and written to the registry on close,
 * so changes made to them after adding are kept.
 */
public class Workspace {

    static Logger log = LoggerFactory.getLogger(Workspace.class);

    // World blocks along a sedectile side: 16 tiles of 1024
    private static final int SEDECTILE_SIZE = 16 * 1024;

    private final Sedectile center;
    private final int radius;
    private final FeatureRegistry features;
    private final SpoolingObjectDb<SedectileId, Sedectile> db;

    private final Map<SedectileId, Sedectile> sedectiles = new LinkedHashMap<>();
    private final Map<FeatureId<?>, Feature<?>> added = new LinkedHashMap<>();

    public Workspace( Sedectile center, int radius, FeatureRegistry features,
                      SpoolingObjectDb<SedectileId, Sedectile> db ) {
        this.center = center;
        this.radius = radius;
        this.features = features;
        this.db = db;
        // The center is seeded so offset 0, 0 returns this instance instead of loading it.
        sedectiles.put(center.getSedectileId(), center);
    }

    /**
     * The world location of the center sedectile's corner.
     */
    public Vec3i getOrigin( Vec3i store ) {
        return center.getSedectileId().getWorld(store);
    }

    /**
     * Sedectiles along one side of the workspace.
     */
    public int getSize() {
        return radius * 2 + 1;
    }

    /**
     * The sedectile at the offset from the center, each offset from -radius to radius.
     */
    public Sedectile getSedectile( int dx, int dz ) {
        if( Math.abs(dx) > radius || Math.abs(dz) > radius ) {
            throw new IllegalArgumentException("Offset:" + dx + ", " + dz + " is outside radius:" + radius);
        }
        // Moves by whole sedectiles, in blocks, from the center's corner.
        Vec3i loc = getOrigin(null).addLocal(dx * SEDECTILE_SIZE, 0, dz * SEDECTILE_SIZE);
        return getSedectile(SedectileId.fromWorld(loc));
    }

    private Sedectile getSedectile( SedectileId id ) {
        // Each sedectile is loaded once and shared by every function; a null from the db is not
        // cached.
        return sedectiles.computeIfAbsent(id, db::get);
    }

    /**
     * Indexes the feature's id into the sedectile of every tile it affects and keeps the
     * feature to be written on close.
     */
    public void addFeature( Feature<?> feature ) {
        FeatureId<?> id = feature.getFeatureId();
        if( log.isTraceEnabled() ) {
            log.trace("addFeature(" + id + ") tiles:" + feature.getAffectedTiles());
        }
        // An id added twice keeps its first place in the write order but holds the later feature.
        added.put(id, feature);
        for( TileId tileId : feature.getAffectedTiles() ) {
            // This lookup has no radius check, so tiles beyond the radius still load their
            // sedectile.
            getSedectile(tileId.getSedectileId()).addFeatureId(tileId, id);
        }
    }

    /**
     * Marks the center complete, then writes the added features and every changed sedectile.
     */
    public void close() {
        // Set first so the center counts as changed and is written with complete true.
        center.setComplete(true);
        for( Feature<?> feature : added.values() ) {
            features.updateFeature(feature);
        }
        int count = 0;
        for( Sedectile s : sedectiles.values() ) {
            if( s.isChanged() ) {
                db.update(s.getSedectileId(), s);
                // Cleared only after the db update returns.
                s.markSaved();
                count++;
            }
        }
        log.info("Closed workspace:" + this + " features written:" + added.size() + " sedectiles written:" + count);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("center", center.getSedectileId())
                .add("radius", radius)
                .toString();
    }
}
