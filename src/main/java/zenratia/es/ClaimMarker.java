package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Marks an entity as a visible marker of a claim (the claim itself or one of
 *  its corners).  The model is the string id of the marker's model resource.
 */
public class ClaimMarker implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClaimMarker.class);

    // Field name used by filters
    private EntityId claim;
    /**
     * A string id, meaningful only with the EntityData that made it.
     */
    private int modelId;

    private ClaimMarker() {
    }

    public ClaimMarker( EntityId claim, int modelId ) {
        this.claim = claim;
        this.modelId = modelId;
    }

    /**
     *  Creates the marker, registering the model string if it is new.
     */
    public static ClaimMarker create( EntityId claim, String model, EntityData ed ) {
        // An existing model string keeps its id; only a model missing from the table (negative id)
        // gets added.
        int id = ed.getStrings().getStringId(model, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(model, true);
        }
        return new ClaimMarker(claim, id);
    }

    public EntityId getClaim() {
        return claim;
    }

    public String getModel( EntityData ed ) {
        // -1 reads as no model.
        if( modelId == -1 ) return null;
        return ed.getStrings().getString(modelId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("claim", claim)
                .add("modelId", modelId)
                .toString();
    }
}
