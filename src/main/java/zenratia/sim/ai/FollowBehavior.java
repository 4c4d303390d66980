/*
 * Steers the brain's agent toward another Mob with an arrive primitive. onStart creates it aimed
 * at the mob's position and installs it along with the default action. Each update then reinstalls
 * it and moves its target to the mob's current location.
 */
package zenratia.sim.ai;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Follows some other Mob.
 */
public class FollowBehavior extends AbstractBehavior {

    static Logger log = LoggerFactory.getLogger(FollowBehavior.class);
 
    private String defaultAction;
    private Mob follow;
    private SteeringPrimitives.Arrive arrive;

    public FollowBehavior( Mob follow, String defaultAction ) {
        this.defaultAction = defaultAction;
        this.follow = follow;
    }

    public Mob getFollow() {
        return follow;
    }

    @Override
    public Reaction generateReaction(Brain brain, Signal signal) {
 
        // EnteredView gets a non-null Reaction that carries no behavior, while every other signal
        // type returns null.
        if( "EnteredView".equals(signal.getType()) ) {
            log.info("Ignoring signal:" + signal);
            return new Reaction(null);
        }

        // Let the next higher up ancestor handle it
        return null;
    }
    
    @Override
    protected void onStart( Brain brain ) {
        log.info("onStart()");
        arrive = SteeringPrimitives.arrive(brain.getAgent(), follow.getLocation(), 1);
        brain.getAgent().setDefaultAction(defaultAction);
        brain.getAgent().setSteering(arrive);
    } 

    @Override 
    public boolean update( long frameTime, double step ) {
        if( follow == null ) {
            return false;
        }
        // Relies on the arrive built in onStart, so onStart must run before the first update.
        getBrain().getAgent().setSteering(arrive);
        arrive.setTarget(follow.getLocation());
        return true;
    }

    @Override
    protected void onStop() {
        log.info("onStop()");
    }
}
