/*
 * Runs the left swing animation from a SwingMotion, blending the "Swing" action by how far the
 * view points up or down. Each update applies any pending block, advances the motion and maps
 * view.y to a pitch in 0..1. It then sets the rig mix to that pitch scaled by the lead-in
 * progress, so the blend grows from zero during the wind-up.
 */
package zenratia.sim;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.sim.AnimPump;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockContact;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingLeftActivity implements Activity {
    static Logger log = LoggerFactory.getLogger(SwingLeftActivity.class);

    private RigShape rigShape;
    private AnimPump animPump;
    private double speed = 1.0;
    private double pitch = 0.5;

    private double kinematicScale = 0; 

    private SwingMotion motion;
    private boolean blocked;

    public SwingLeftActivity( RigShape rigShape, AnimPump animPump ) {
        this.rigShape = rigShape;
        this.animPump = animPump;
        // Unlike the downward swing, flip-back is 0.3, so a new swing restarts when swing time
        // reaches 1.7.
        this.motion = new SwingMotion( 0.1, 0.2, 0.3, 0.1 );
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

    protected double smoothStep( double t ) {
        if( t < 0 ) {
            return 0;
        } else if( t > 1.0 ) {
            return 1.0;
        }
        return t * t * ( 3 - 2 * t );
    }
    
    @Override
    public void update( long frameTime, double step, Vec3d view ) {

        if( blocked ) {
            motion.blocked();
            blocked = false;
        }

        motion.update( step * speed );

        // See where we are looking
        double min = -0.8031;
        double mid = -0.2831;
        double max = 0.3286;
        // Piecewise linear: the lower band covers pitch 0 to 0.5 and the upper band 0.5 to 1, each
        // with its own slope; view.y of 0.0 gives 0.5 + 0.5 × 0.2831 / 0.6117 ≈ 0.73.
        if( view.y < min ) {
            pitch = 0;
        } else if( view.y < mid ) {
            pitch = 0.5 * (view.y - min) / (mid - min);
        } else if( view.y < max ) {
            pitch = 0.5 + 0.5 * (view.y - mid) / (max - mid);
        } else {
            pitch = 1;
        }

        double swingTime = motion.getSwingTime();
        double leadIn = motion.getLeadInPercent();
        double mix = leadIn * pitch;
        kinematicScale = motion.getStrength();

        animPump.setCurrentAction( "Swing", 0 );
        animPump.setTime( swingTime );
        rigShape.setMix( "Swing", mix );
        rigShape.update();
    }
}
