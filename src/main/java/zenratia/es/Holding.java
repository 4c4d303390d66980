/*
 * Links a holder entity to the entity it holds through a persistent component fixed at
 * construction.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The item that this entity (usually a character) holds in its hand.
 */
public class Holding implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(Holding.class);

    private EntityId target;

    /**
     * Left empty for reflection-based creation.
     */
    private Holding() {
    }

    /**
     * A null target is accepted and stored as is; getTarget then returns null.
     */
    public Holding( EntityId target ) {
        this.target = target;
    }

    public EntityId getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("target", target)
                .toString();
    }
}
