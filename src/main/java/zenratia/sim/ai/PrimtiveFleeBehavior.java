/*
 * Steers an agent in a straight line away from another mob and stops once a time budget runs out.
 * onStart fixes a point fleeDistance units away from the mob, raised 5 on y, and sets arrive
 * steering toward it with the given default action. update reapplies that steering on each call
 * while counting the budget down. maxWait serves as both the time budget and the flee distance.
 */
package zenratia.sim.ai;

import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A basic flee behavior that blindly heads away from the
 *  flee target and then gives up when it gets tired.  Should
 *  actually add some amount of "perception" and avoidance.
 *
 */
public class PrimtiveFleeBehavior extends AbstractBehavior {

    static Logger log = LoggerFactory.getLogger(PrimtiveFleeBehavior.class);

    private String defaultAction;

    private Mob flee;
    private double maxWait;
    private double timeout;
    private double fleeDistance;

    private SteeringPrimitives.Arrive arrive;

    public PrimtiveFleeBehavior( Mob flee, String defaultAction, double maxWait ) {
        this.defaultAction = defaultAction;
        this.maxWait = maxWait;
        this.flee = flee;

        this.timeout = maxWait;
        fleeDistance = maxWait;
    }

    @Override
    protected void onStart( Brain brain ) {
        log.info("onStart()");

        // Unit direction pointing from the fled mob to the agent.
        Vec3d dir = brain.getAgent().getLocation().subtract(flee.getLocation()).normalizeLocal();
        Vec3d target = brain.getAgent().getLocation().add(dir.mult(fleeDistance));
        target.y += 5;

        arrive = SteeringPrimitives.arrive(brain.getAgent(), target, 0.5);        
        brain.getAgent().setDefaultAction(defaultAction);
        brain.getAgent().setSteering(arrive);
    }

    @Override
    public boolean update( long frameTime, double step ) {
        if( flee == null ) {
            return false;
        }

        // With maxWait 3 and step 1, timeout goes 2, 1 and 0 while returning true, and the fourth
        // call reaches -1 and returns false. Clearing flee makes every later call return false.
        timeout -= step;
        if( timeout < 0 ) {
            log.info("Got tired of following.");
            flee = null;
            return false;
        }
        getBrain().getAgent().setSteering(arrive);
        return true;
    }

    @Override
    protected void onStop() {
        log.info("onStop()");
    }


}
