/*
 * Keeps an agent in conversation by tracking the mobs talking to it by entity id. It turns the
 * agent toward their average location whenever that set changes. It ends once no talkers remain,
 * or when no one joins within maxWait of step time. onStart sets the agent's default action and
 * forces a first facing update.
 */
package zenratia.sim.ai;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkBehavior extends AbstractBehavior 
{
    static Logger log = LoggerFactory.getLogger( TalkBehavior.class );
    
    private String defaultAction;
    private Map<EntityId,Mob> conversers = new HashMap<EntityId,Mob>();
    private boolean resetFacing = false;
    private double maxWait;
    private double timeout;
    
    public TalkBehavior( Mob target, String defaultAction, double maxWait ) {
        this.defaultAction = defaultAction;
        this.maxWait = maxWait;
        // A null target is ignored, which leaves no conversers and a timeout of zero, so the first
        // update ends the behavior.
        addConverser(target);
    }
    
    public void addConverser( Mob mob ) {
        log.info("addConverser(" + mob + ")");
        if( mob == null )
            return;
            
        conversers.put(mob.getEntityId(), mob);
        
        resetFacing = true;
        // Only adding a converser restarts the wait; removing one leaves the countdown running.
        timeout = maxWait;
    }
    
    public void removeConverser( EntityId id ) {
        log.info("removeConverser(" + id + ")");
        conversers.remove(id);
        resetFacing = true;
    }
    
    public boolean hasConversers() {
        return !conversers.isEmpty();
    }
    
    public boolean hasConverser( EntityId target ) {
        return conversers.containsKey(target);
    }
    
    @Override         
    protected void onStart( Brain brain ) {
        log.info("onStart()");
        this.resetFacing = true;
        brain.getAgent().setDefaultAction(defaultAction);
    }
    
    @Override
    public boolean update( long frameTime, double step ) {
        if( conversers.isEmpty() ) {
            log.info("Done talking");
            return false;
        }
        
        timeout -= step;
        if( timeout < 0 ) {
            log.info("Got tired of waiting for more conversation.");
            conversers.clear();
            return false;
        }
        
        // Steering is rebuilt only after the set of conversers has changed or the behavior has
        // started; otherwise the existing face steering keeps running.
        if( !resetFacing )
            return true;
            
        resetFacing = false;
      
        // Calculate a target face that is in between
        // all of the conversers by finding the
        // averaged point.
        Vec3d center = new Vec3d();    
        int count = 0;
        // For mobs at (0,0,0) and (4,0,2), the sum is (4,0,2), and dividing by a count of 2 gives
        // (2,0,1) as the point to face.
        for( Mob mob : conversers.values() ) {
            center.addLocal(mob.getLocation());
            count++;
        }
        if( count > 0 ) {
            center.divideLocal(count);
            log.info("Want to look at:" + center);
            getBrain().getAgent().setSteering( SteeringPrimitives.faceLocation(getBrain().getAgent(), center) );
        } else {
            log.warn("Somehow we found no locations for:" + conversers);
            getBrain().getAgent().setSteering( SteeringPrimitives.constant(0, 0, 0) );
        }
        return true;
    }
    
    @Override
    protected void onStop() {
        log.info("onStop()");
    }
}
