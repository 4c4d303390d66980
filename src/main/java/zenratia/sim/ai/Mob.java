package zenratia.sim.ai;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 * A stand-in for an entity that can be used by brains
 * and supports at least enough information to be located,
 * tracked, and possibly interacted with.
 */
public interface Mob {
 
    public EntityId getEntityId();
 
    /**
     * FollowBehavior reads this on every update, so it should give the current position.
     */
    public Vec3d getLocation();

    public Quatd getOrientation();
}
