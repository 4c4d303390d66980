/*
 * Drives the right-shoulder downward swing animation from a SwingMotion state machine. Contacts
 * only raise a flag. Each update first turns that flag into a blocked() call and then advances the
 * motion by the scaled step. It then publishes the swing strength as the kinematic scale and sets
 * the animation time to the eased swing time before updating the rig.
 */
package zenratia.sim;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.sim.AnimPump;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockContact;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingDownActivity implements Activity {
    static Logger log = LoggerFactory.getLogger(SwingDownActivity.class);

    private RigShape rigShape;
    private AnimPump animPump;
    private double speed = 1.0;

    private double kinematicScale = 0; 

    private SwingMotion motion;
    private boolean blocked;

    public SwingDownActivity( RigShape rigShape, AnimPump animPump ) {
        this.rigShape = rigShape;
        this.animPump = animPump;
        // The swing begins once total time passes 0.2; with flip-back 0.4 the arm restarts a swing
        // when swing time reaches 1.6.
        this.motion = new SwingMotion( 0.1, 0.2, 0.4, 0.1 );
    }

    @Override
    public double getKinematicScale() {
        return kinematicScale;
    }

    @Override
    public void reset() {
        motion.reset();      
        blocked = false;
    }
 
    @Override
    public void newContact( MBlockContact<EntityId> contact, int type1, int type2, Vec3d kVelocity ) {
        blocked = true;
    }

    @Override
    public void update( long frameTime, double step, Vec3d view ) {

        if( blocked ) {
            motion.blocked();
            blocked = false;
        }

        motion.update( step * speed );

        double swingTime = motion.getSwingTime();
        kinematicScale = motion.getStrength();

        animPump.setCurrentAction( "SwingDownRightShoulder", 0 );
        animPump.setTime( swingTime );
        rigShape.update();
    }
}
