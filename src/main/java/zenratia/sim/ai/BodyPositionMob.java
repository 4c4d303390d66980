/*
 * Adapts an entity's BodyPosition component to the Mob interface, reading location and orientation
 * from the component's last recorded values on each call.
 */
package zenratia.sim.ai;

import com.google.common.base.MoreObjects;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A mob provider for entities with a BodyPosition
 *  component.
 *
 */
public class BodyPositionMob implements Mob {

    static Logger log = LoggerFactory.getLogger( BodyPositionMob.class );
    
    private final EntityId entityId;
    private final BodyPosition bpos;
    
    public BodyPositionMob( EntityId entityId, BodyPosition bpos ) {
        this.entityId = entityId;
        this.bpos = bpos;
    }
    
    /**
     * Returns null when the entity has no BodyPosition, so callers such as Brain.getMob must
     * handle null.
     */
    public static BodyPositionMob create( EntityData ed, EntityId id ) {
        BodyPosition bodyPosition = ed.getComponent(id, BodyPosition.class);
        return bodyPosition == null ? null : new BodyPositionMob(id, bodyPosition);        
    }

    @Override
    public EntityId getEntityId() {
        return entityId;
    }

    @Override
    public Vec3d getLocation() {
        // Reads the held BodyPosition on each call instead of storing a copy, so the result is
        // whatever that object holds at the time.
        return bpos.getLastLocation(); 
    }

    @Override
    public Quatd getOrientation() {
        return bpos.getLastOrientation();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("entityId", entityId)
                    .add("location", getLocation())
                    .add("orientation", getOrientation())
                    .toString();
    } 
}
