package zenratia.sim;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockContact;

/**
 *  Represents an activity that, while it is active, sets the entity's
 *  desired motion direction and sometimes adjusts its orientation.
 *  During it's update() method it should call the appropriate setX()
 *  method on an Entity module.
 *  Its reset() method is called when it becomes active to give it
 *  a chance to make any initial calculations/decisions.
 *  Its newContact() method is called to notify it that a collision
 *  has happened.
 */
public interface Activity {
 
    /**
     *  Called when the activity has been 'allocated' and should reset
     *  incremental state to get ready to start.
     */
    public void reset();
    
    /**
     *  Called when a collision has prevented any (small) amount of
     *  forward progress.
     */   
    public void newContact( MBlockContact<EntityId> contact, int type1, int type2, Vec3d kVelocity );
    
    /**
     *  Called during the update to give the activity a chance to set
     *  desired motion for the concrete person/npc class.
     */
    public void update( long time, double tpf, Vec3d view );
    
    /**
     *  If this activity requires additional scaling on top of any
     *  kinematic slowdown then it should set this as the multiplier
     *  for the walk direction.  Return 1 to respect the kinematic
     *  scale.  Return a value less than 1 to do even slower.
     *  Values greater than 1 are ignored.
     */
    public double getKinematicScale();
}
