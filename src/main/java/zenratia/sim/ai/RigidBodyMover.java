package zenratia.sim.ai;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adjusts the acceleration of a rigid body based on 
 *  movement commands.
 * 
 */
public class RigidBodyMover {

    static Logger log = LoggerFactory.getLogger(RigidBodyMover.class);

    private static final double HALF_PI = Math.PI * 0.5;
    private static final double TWO_PI = Math.PI * 2.0;

    private RigidBody<EntityId, MBlockShape> body;
    private double mass;
    /**
     * This vector instance is handed straight to the body when flight ends.
     */
    private Vec3d defaultGravity = GameConstants.DEFAULT_GRAVITY;
    private boolean flying;
    private double flight;
    private Vec3d initForce;

    // Orientation of the body, tracked as separate yaw and pitch.
    private double yaw;
    private double pitch;
    private double averageYaw;
    private int windowSize = 5;
 
    private double yawSpeed = TWO_PI;  // one sec for a full rotation
    private double pitchSpeed = TWO_PI;
    
    // How much force we apply depends on how far away we are from this targetVelocity.  Of course, this velocity is calculated
    // from the desired direction of movement relative to the current orientation of our body.
    private Vec3d targetVelocity = new Vec3d();
    
    // Top speed of the creature
    private double maxSpeed = 2;
    
    private Vec3d force = new Vec3d();
    
            
    public RigidBodyMover( RigidBody<EntityId, MBlockShape> body, boolean flying ) {
        this.body = body;
        this.flying = flying;
 
        // Assumes finite mass; an inverse mass of zero gives infinite mass.
        this.mass = 1.0 / body.getInverseMass();
        
        // Keep only the current yaw; pitch starts level.
        double[] angles = body.orientation.toAngles(null);
        yaw  = angles[1]; 
        pitch = 0;
    }

    public void setFlying( boolean flying ) {
        if( this.flying == flying ) {
            return;
        }
        this.flying = flying;
        if( flying ) {
            // Flying removes gravity and queues a lift of mass*10, applied once on the next steer
            // that adds force.
            body.setLinearAcceleration(new Vec3d(0, 0, 0));
            initForce = new Vec3d(0, mass * 10, 0);
        } else {
            body.setLinearAcceleration(defaultGravity);
        }
    }

    public void setFlight( double flight ) {
        this.flight = flight;
    }

    public void setDefaultGravity( Vec3d defaultGravity ) {
        this.defaultGravity = defaultGravity;
    }

    public Vec3d getDefaultGravity() {
        return defaultGravity;
    }

    /**
     * Single wrap only; a value beyond one full range past a bound stays out of range.
     */
    private double wrap( double val, double min, double max ) {
        if( val < min ) {
            val += max - min;
        } else if( val > max ) {
            val -= max - min;
        }
        return val;
    }
 
    public void steer( AgentMovementInput input, Vec3d actualVelocity, boolean onGround, double step ) {
    
        {
            // Apply how fast we want to rotate into that our actual
            // current rotation from last moment
            yaw += input.move.x * yawSpeed * step;
            // yaw turns at yawSpeed radians/sec; move.x of 1 for 0.25 sec turns a quarter turn.
            yaw = wrap(yaw, 0, TWO_PI);

            pitch += input.move.y * pitchSpeed * step;
            // Pitch past ±HALF_PI wraps to the other side instead of clamping.
            pitch = wrap(pitch, -HALF_PI, HALF_PI);

            averageYaw = yaw; 
                        
            body.orientation.fromAngles(pitch, averageYaw, 0);
            // Orientation is set directly each step, so physics spin is cancelled.
            body.setRotationalVelocity(0, 0, 0);
        }

        // Forward velocity in body space, rotated into world space
        targetVelocity.set(0, 0, maxSpeed * input.move.z);
        if( targetVelocity.lengthSq() > 0 ) {
            body.orientation.mult(targetVelocity, targetVelocity);
        }

        // Vertical correction plus the flight term, kept apart so normalizing the horizontal part
        // doesn't scale it.
        double up = (targetVelocity.y - actualVelocity.y + flight);

        // Then calculate how far from that target we are                
        force.set(targetVelocity).subtractLocal(actualVelocity);

        // Without flight, only horizontal force is applied
        if( flight == 0 ) {
            force.y = 0;
            up = 0;
        }
        
        double lengthSq = force.lengthSq();

        // Below a squared error of 0.0001 the horizontal force is dropped to avoid jitter near the
        // target velocity.
        if( up != 0 || lengthSq > 0.0001 ) {
        
            if( lengthSq > 0.0001 ) {
                force.normalizeLocal();
            } else {
                force.set(0, 0, 0);
            }
            
            // Put up back into force so the vertical part isn't normalized
            force.y = up;

            // Scale to an acceleration of 10 units/sec^2
            force.multLocal( 10 * mass );

            if( force.y != 0 ) {
                log.info("agent y force:" + force.y + "  target y:" + targetVelocity.y + " actual:" + actualVelocity.y );
            }
            
            body.addForce(force);
            
            // One-time lift applied after switching to flying
            if( initForce != null ) {
                body.addForce(initForce);
                initForce = null;
            }
        }
    }
     
    
}
