/*
 * A persistent component that names the owning entity. The filter matches components whose owner
 * equals a given id.
 */
package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

/**
 * Identifies the owner of this entity, if any.
 * 
 */
public class OwnedBy implements EntityComponent, PersistentComponent {
    private EntityId owner;

    private OwnedBy() {
    }

    public OwnedBy( EntityId owner ) {
        this.owner = owner;
    }

    public static ComponentFilter<OwnedBy> filter( EntityId owner ) {
        // "owner" must stay the exact name of the field below, or the filter matches on nothing.
        return Filters.fieldEquals(OwnedBy.class, "owner", owner);
    }

    public EntityId getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "OwnedBy[" + owner + "]";
    }
}
