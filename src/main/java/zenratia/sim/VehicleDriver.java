package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;

import zenratia.es.VehicleInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Drives a vehicle body from its last VehicleInput: each step the body
 *  turns to the input's facing and is pushed toward the input's move
 *  direction (taken in that facing) at the vehicle speed.  Vertical motion
 *  is left to gravity unless the move has a y part.
 */
public class VehicleDriver extends AbstractControlDriver<EntityId, MBlockShape> {

    static Logger log = LoggerFactory.getLogger(VehicleDriver.class);

    private EntityId vehicle;
    /**
     * The move is scaled by this: a move of length 1 asks for a speed of 6.
     */
    private double speed = 6;
    /**
     * volatile so an input set on another thread is seen by update. update reads it once, so one
     * step uses one input.
     */
    private volatile VehicleInput input;

    /**
     * The entity data is not needed: the input arrives through applyVehicleInput.
     */
    public VehicleDriver( EntityData ed, EntityId vehicle ) {
        this.vehicle = vehicle;
    }

    public void applyVehicleInput( VehicleInput input ) {
        if( log.isTraceEnabled() ) {
            log.trace(vehicle + " applyVehicleInput(" + input + ")");
        }
        this.input = input;
    }

    public void update( long frameTime, double step ) {
        RigidBody<EntityId, MBlockShape> body = getBody();
        VehicleInput current = input;
        // Without a body, an input or a move, the step does nothing.
        if( body == null || current == null || current.getMove() == null ) {
            return;
        }
        if( current.getFacing() != null ) {
            body.orientation.set(current.getFacing());
            // The facing is set directly, and the spin is cleared so the body keeps that facing.
            body.setRotationalVelocity(new Vec3d());
        }
        double inverseMass = body.getInverseMass();
        // A zero inverse mass cannot be pushed, and it would divide by zero below. The facing is
        // still applied.
        if( inverseMass == 0 ) {
            return;
        }

        Vec3d desired = body.orientation.mult(current.getMove()).multLocal(speed);
        // For example, mass 2 (inverse 0.5), step 0.02 and a change of 3 give a force of 3 / (0.5
        // * 0.02) = 300.
        Vec3d change = desired.subtract(body.getLinearVelocity());
        // With no vertical move, the current vertical velocity, gravity's included, is left as it
        // is.
        if( current.getMove().y == 0 ) {
            change.y = 0;
        }
        // The force that reaches the desired velocity within this step
        body.addForce(change.multLocal(1 / (inverseMass * step)));
        // The body is woken only when the velocity has to change.
        if( change.lengthSq() > 0 ) {
            body.wakeUp();
        }
    }

    public void newContact( Contact<EntityId, MBlockShape> contact ) {
    }
}
