package zenratia.sim.ai;

import com.simsilica.mathd.Vec3d;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SteeringPrimitives 
{
    static Logger log = LoggerFactory.getLogger( SteeringPrimitives.class );
    
    private static final double TWO_PI = Math.PI * 2.0;

    public SteeringPrimitives() {
    }

    public static SteeringPrimitive constant( double x, double y, double z ) {
        return new Constant(x, y, z);
    }

    public static SteeringPrimitive wander( double distance, double radius, double rate ) {
        return wander( null, distance, radius, rate );
    }

    public static SteeringPrimitive wander( Random rand, double distance, double radius, double rate ) {
        return new Wander(rand, distance, radius, rate);
    }

    public static Arrive arrive( AgentDriver agent, Vec3d location, double distance ) {
        return new Arrive(agent, location, distance);
    }

    public static SteeringPrimitive scaleSpeed( SteeringPrimitive delegate, double scale ) {
        return new ScaleSpeed(delegate, scale);        
    }
    
    public static SteeringPrimitive faceLocation( AgentDriver agent, Vec3d location ) {
        return new Face(agent, location);
    }
    
    private static class Face implements SteeringPrimitive {
    
        private AgentDriver agent;
        private Vec3d target;
    
        public Face( AgentDriver agent, Vec3d location ) {
            this.agent = agent;
            this.target = location;
        }
        
        @Override
        public boolean calculateSteering( AgentMovementInput movement ) {
            
            Vec3d dir = agent.getOrientation().mult(Vec3d.UNIT_Z);
            Vec3d left = agent.getOrientation().mult(Vec3d.UNIT_X);
            Vec3d loc = agent.getLocation();
            // A target at the agent's own location gives a zero-length vector here.
            Vec3d targetDir = target.subtract(loc).normalizeLocal();
            
            // Keep in mind we just want to be a little sticky with the logic
            // If we are heading away from the target then we continue to 
            // rotate in the direction of the turn, we only flip to going the
            // opposite way if we're turning the wrong way
            movement.move.z = 0;                        

            // Determine how directly ahead of us the target direction it
            double fwd = dir.dot(targetDir);
            
            // How much to one side or the other we are
            double turn = left.dot(targetDir);

            // With the target behind, turn at full rate toward whichever side it is on, and
            // default to one side when it lies straight behind, so the agent never stalls with
            // zero turn.
            if( fwd < 0 ) {
                if( turn != 0 )
                    turn =  Math.signum(turn);
                else
                    turn = 1;
            }
            
            movement.move.x = turn;
            
            return true;
        }   
    }

    
    public static class Arrive implements SteeringPrimitive {

        private AgentDriver agent;
        private Vec3d target;
        private double distance;
        private double distanceSq;
        
        public Arrive( AgentDriver agent, Vec3d location, double distance ) {
            this.agent = agent;
            this.target = location;
            this.distance = distance;
            this.distanceSq = distance * distance;
        }

        public void setTarget( Vec3d target ) {
            this.target = target;
        }
        
        public Vec3d getTarget() {
            return target;
        }

        @Override
        public boolean calculateSteering( AgentMovementInput movement ) {

            Vec3d dir = agent.getOrientation().mult(Vec3d.UNIT_Z);
            Vec3d left = agent.getOrientation().mult(Vec3d.UNIT_X);
            Vec3d up = agent.getOrientation().mult(Vec3d.UNIT_Y);
            Vec3d loc = agent.getLocation();
            Vec3d relative = target.subtract(loc);
            // Inside the arrival distance nothing is written to the movement and false is
            // returned, which also stops wrappers such as ScaleSpeed from scaling it.
            if( relative.lengthSq() < distanceSq ) {
                // We don't count as having moved because we're close enough already
                return false;
            }
            
            double targetDistance = relative.length();
            Vec3d targetDir = relative.mult(1 / targetDistance);
            
            // Between one and two arrival distances, speed ramps from 0.25 up to 1.0; with
            // distance 2 and the target 3 away, scale is 0.5 and speed is 0.625.
            if( targetDistance < 2 * distance ) {
                double scale = (targetDistance - distance) / distance;
                movement.move.z = 0.25 + scale * 0.75;
            } else {
                movement.move.z = 1.0;
            }

            // Keep in mind we just want to be a little sticky with the logic
            // If we are heading away from the target then we continue to 
            // rotate in the direction of the turn, we only flip to going the
            // opposite way if we're turning the wrong way

            // Determine how directly ahead of us the target direction it
            double fwd = dir.dot(targetDir);
            
            // How much to one side or the other we are
            double turn = left.dot(targetDir);
            
            // Computed but not written to the movement.
            double pitch = up.dot(targetDir);

            if( fwd < 0 ) {
                if( turn != 0 )
                    turn =  Math.signum(turn);
                else
                    turn = 1;
                  
                // Then we need to slow down to enough to do a slick turn
                movement.move.z *= 0.25; 
            }
            
            movement.move.x = turn;
                         
            return true;
        }        
    }

    private static class ScaleSpeed implements SteeringPrimitive {
        private SteeringPrimitive delegate;
        private double scale;
        
        public ScaleSpeed( SteeringPrimitive delegate, double scale ) {
            this.delegate = delegate;
            this.scale = scale;
        }
        
        @Override
        public boolean calculateSteering( AgentMovementInput target ) {
            // Scales only forward speed, and only when the delegate reports that it steered.
            if( delegate.calculateSteering(target) ) {
                target.move.z *= scale;
                return true;
            }
            return false;
        }
    }

    private static class Constant implements SteeringPrimitive {
        private double x;
        private double y;
        private double z;
        
        public Constant( double x, double y, double z ) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        
        @Override
        public boolean calculateSteering( AgentMovementInput target ) {
            target.move.set(x, y, z);
            return true;
        }
    }

    private static class Wander implements SteeringPrimitive {
        private Random rand;
        private double distance;
        private double radius;
        private double rate;
        private double angle = 0.0;
        private Vec3d seekTarget = new Vec3d();

        public Wander( Random rand, double distance, double radius, double rate ) {
            this.rand = rand;
            this.distance = distance;
            this.radius = radius;
            this.rate = rate;
        }
        
        protected void resetSeekTarget() {
        
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // The seek point sits on a circle of the given radius whose centre lies distance ahead
            // along z; angle zero points straight ahead.
            seekTarget.set(0, 0, distance);
            seekTarget.addLocal(sin * radius, 0, cos * radius);
        }
        
        @Override
        public boolean calculateSteering( AgentMovementInput target ) {
            // Each call nudges the angle by a random amount in [-rate/2, rate/2), then wraps it
            // back into the 0 to 2π range.
            double r = (rand != null ? rand.nextDouble() : Math.random()); 
            r = r - 0.5;
            angle += r * rate;
            if( angle < 0.0 )
                angle += TWO_PI;
            else if( angle > TWO_PI )    
                angle -= TWO_PI;
            
            resetSeekTarget();
            Vec3d dir = seekTarget.normalize();
            
            // Now we treat it mostly as a turning signal
            double turn = dir.x;
            // When the seek point falls behind the agent, turning goes to full strength in that
            // direction.
            if( dir.z < 0 ) {
                turn = Math.signum(dir.x);
            }
            // Only writes and reports a change when the turn differs from the current one by more
            // than 0.001, so a steady heading returns false and leaves the movement alone.
            if( Math.abs(turn - target.move.x) > 0.001 ) {
                target.move.x = turn;
                target.move.z = 1.0;
                return true;
            }
            return false;
        }
    }
}
