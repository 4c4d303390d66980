package zenratia.world.tile;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A 16 x 16 tile region of the world: its sampled terrain data, how far each workspace function
 * got with it, and the ids of the features that touch each of its tiles. It is complete once a
 * workspace centered on it has run every function.
 */
public class Sedectile implements Serializable {

    private static final long serialVersionUID = 42;

    private SedectileId sedectileId;
    private SedectileData sedectileData;
    private boolean complete;

    // Keyed by the function class name
    private Map<String, Integer> generationStates = new HashMap<>();

    // Feature ids per tile, then per feature class name, in the order added
    private Map<TileId, Map<String, Set<FeatureId<?>>>> featureIds = new HashMap<>();

    // Set by the changes made through this object, cleared when the workspace writes it.
    private transient boolean changed;

    public Sedectile( SedectileId sedectileId ) {
        this.sedectileId = sedectileId;
        this.sedectileData = new SedectileData(sedectileId);
        // A new sedectile counts as changed so the workspace writes it; the flag is transient, so
        // one read back from the db starts unchanged.
        this.changed = true;
    }

    public SedectileId getSedectileId() {
        return sedectileId;
    }

    public SedectileData getSedectileData() {
        return sedectileData;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    synchronized void setComplete( boolean complete ) {
        this.complete = complete;
        this.changed = true;
    }

    public synchronized int getGenerationState( Class<?> function, int defaultValue ) {
        Integer result = generationStates.get(function.getName());
        return result == null ? defaultValue : result;
    }

    public synchronized void setGenerationState( Class<?> function, int state ) {
        generationStates.put(function.getName(), state);
        changed = true;
    }

    /**
     * Records that the feature touches the tile, which must be one of this sedectile's tiles.
     */
    synchronized void addFeatureId( TileId tileId, FeatureId<?> id ) {
        if( !sedectileId.equals(tileId.getSedectileId()) ) {
            throw new IllegalArgumentException("Tile:" + tileId + " is not in:" + sedectileId);
        }
        Map<String, Set<FeatureId<?>>> byType = featureIds.computeIfAbsent(tileId, k -> new HashMap<>());
        // A duplicate id is not added again and leaves the changed flag alone.
        if( byType.computeIfAbsent(id.getType().getName(), k -> new LinkedHashSet<>()).add(id) ) {
            changed = true;
        }
    }

    /**
     * The ids of the features of the type that touch the tile, as a copy.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> Iterable<FeatureId<T>> getFeatureIds( TileId tileId, Class<T> type ) {
        // A copy lets callers iterate without holding this lock.
        List<FeatureId<T>> result = new ArrayList<>();
        Map<String, Set<FeatureId<?>>> byType = featureIds.get(tileId);
        if( byType != null ) {
            Set<FeatureId<?>> ids = byType.get(type.getName());
            if( ids != null ) {
                for( FeatureId<?> id : ids ) {
                    // The cast holds because addFeatureId files each id under the name of its own
                    // type.
                    result.add((FeatureId<T>)id);
                }
            }
        }
        return result;
    }

    synchronized boolean isChanged() {
        // Changes to the terrain data also count, so the workspace writes both together.
        return changed || sedectileData.isChanged();
    }

    synchronized void markSaved() {
        // Clears both flags, matching isChanged.
        changed = false;
        sedectileData.markSaved();
    }

    @Override
    public String toString() {
        // tiles is the number of tiles holding any feature id.
        return MoreObjects.toStringHelper(this)
                .add("sedectileId", sedectileId)
                .add("complete", complete)
                .add("generationStates", generationStates)
                .add("tiles", featureIds.size())
                .toString();
    }
}
