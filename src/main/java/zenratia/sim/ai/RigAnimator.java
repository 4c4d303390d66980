package zenratia.sim.ai;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.sim.AnimPump;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages animation of a rig.  Set velocity and grounded state
 *  and it will animate the rig appropriately.
 *
 */
public class RigAnimator {

    static Logger log = LoggerFactory.getLogger(RigAnimator.class);

    private RigShape rigShape;
    private AnimPump animPump;
    private double averageWalkSpeed = 0;
    private String defaultAction = "Idle";

    // Animation speed scale for Walk
    public double walkMultiplier = 1.0; 
    
    // Animation speed scale for Jog, 0 disables jogging
    public double jogMultiplier = 0.0;
    
    // Animation speed scale for Run
    public double runMultiplier = 1.0; 

    public boolean debug = false;
    
    // Uses the human thresholds and animation speeds
    public boolean human = false;

    private boolean flying;
    private double jogThreshold;
    private double runThreshold;

    public RigAnimator( RigShape rigShape, double jogThreshold, double runThreshold, boolean flying ) {
        this.rigShape = rigShape;
        this.jogThreshold = jogThreshold;
        this.runThreshold = runThreshold;
        this.flying = flying;
        // Rig is posed once here so it isn't left unposed before the first update.
        animPump = new AnimPump(rigShape, null);

        // Start in the idle pose
        animPump.setCurrentAction("Idle", 1.0);
        rigShape.update();
    }

    public void setFlying( boolean flying ) {
        this.flying = flying;
    }

    public void setDefaultAction( String action ) {
        this.defaultAction = action;
    }

    public String getDefaultAction() {
        return this.defaultAction;
    }

    public void update( AgentMovementInput input, Vec3d actualVelocity, boolean onGround, double step ) {

        // Zero or negative steps leave animation and rig untouched.
        if( step <= 0 ) {
            return;
        }

        String action = defaultAction;
        double animSpeed = 1.0;

        double effectiveSpeed;
        if( !onGround ) {
            effectiveSpeed = 0;
            if( human ) {
                action = "Jog";
            } else {
                action = "Run";
            }
            if( flying ) {
                effectiveSpeed = actualVelocity.length();
            } else {
                // Airborne without flying: play at half speed
                animSpeed = 0.5;
            }
        } else {
            // Only horizontal movement counts on the ground
            Vec3d walkVelocity = actualVelocity.clone();
            walkVelocity.y = 0;
            effectiveSpeed = walkVelocity.length();
        }

        // The first nonzero speed seeds the average so animation doesn't ramp up from zero.
        if( effectiveSpeed != 0 && averageWalkSpeed == 0 ) {
            averageWalkSpeed = effectiveSpeed;
        } else {
            // Exponential moving average weighting the new sample 1/5; e.g. average 1.0 with speed
            // 2.0 gives 1.2.
            averageWalkSpeed = (averageWalkSpeed * 4 + effectiveSpeed) / 5;
        }
        if( log.isTraceEnabled() ) {
            log.trace( String.format("averageWalkSpeed: %.04f  effectiveSpeed: %.04f", averageWalkSpeed, effectiveSpeed) );
        }

        // Picks the animation tier from the smoothed speed, not the raw sample, to avoid flicker
        // between tiers.
        double moveSpeed = Math.abs(averageWalkSpeed);
        if( !human ) {
            if( moveSpeed < 0.01 ) {
                // Just leave it the defaultAction
            } else if( moveSpeed <= jogThreshold ) {
                action = "Walk";
                // Speeds are scaled relative to a base speed of 0.7
                animSpeed = walkMultiplier * 2 * (averageWalkSpeed / 0.7);
            } else if( jogMultiplier != 0 && moveSpeed <= runThreshold ) {
                action = "Jog";
                animSpeed = jogMultiplier * averageWalkSpeed / 0.7;
            } else {
                action = "Run";
                animSpeed = runMultiplier * averageWalkSpeed / 0.7;
            }
        } else {
            // Figure out our action human style
            if( moveSpeed < 0.001 ) {
                // Just leave it the defaultAction
            } else if( moveSpeed < 1.8 ) {
                action = "Walk";
                // E.g. average 1.0 gives an animation speed of 4.5.
                animSpeed = 9 * (averageWalkSpeed / 2);
            } else {
                action = "Jog";
                animSpeed = averageWalkSpeed; // no multiplier
            }
        }

        if( flying ) {
        }
        if( log.isTraceEnabled() ) {
            log.trace("     action:" + action + "   animSpeed:" + animSpeed);
        }
        if( debug ) {
            log.info("action:" + action + " animSpeed:" + animSpeed + " avgSpeed:" + averageWalkSpeed + " flying:" + flying);
        }
        if( action != null ) {
            try {
                animPump.setCurrentAction(action, animSpeed);
                animPump.update(step);
                rigShape.update();
            } catch( IllegalArgumentException e ) {
                log.error("Cannot set:" + action + " on:" + rigShape + "  human:" + human, e);
            }
        }
    }
}
