/*
 * Blends a joint's resting and target poses by a mix value between 0 and 1 and pushes the result
 * to a target object through the abstract apply hook. Subclasses supply apply for their target
 * type, and setMix is the only place that calls it.
 */
package zenratia.assembly;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Controls the position and orientation of some target
 *  based on a joint.
 *
 */
public abstract class JointController<T> {
    static Logger log = LoggerFactory.getLogger(JointController.class);
   
    private Joint joint;
    private T target;
    
    /**
     * Starts at 0, matching the resting pose copied in the constructor; the constructor itself
     * does not move the target.
     */
    private double mix; 
      
    // {mix * targetLocation + (1-mix) * joint.location} interpolated
    private Vec3d location = new Vec3d();

    // {mix * targetOrientation + (1-mix) * joint.orientation} interpolated
    private Quatd orientation = new Quatd();

    protected JointController( Joint joint, T target ) {
        this.joint = joint;
        this.target = target;
        location.set(joint.getLocation());
        orientation.set(joint.getOrientation());
    }
      
    public Joint getJoint() {
        return joint;
    }
    
    public T getTarget() {
        return target;
    }
    
    abstract protected void apply( T target, Vec3d location, Quatd orientation );
    
    public String getJointName() {
        return joint.getName();
    }      
    
    public boolean matchesVerb( String verb ) {
        return joint.matchesVerb(verb);
    }
    
    public void setMix( double mix ) {
        // Out-of-range values are clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if( mix < 0.0 ) {
            mix = 0.0;
        } else if( mix > 1.0 ) {
            mix = 1.0;
        }
        // An unchanged mix skips apply, so a first setMix(0) on a new controller leaves the target
        // untouched.
        if( this.mix == mix ) {
            return;
        }
        this.mix = mix;
        
        // With a resting location of (0,0,0), a target of (0,2,0) and mix 0.25 this gives
        // (0,0.5,0); the same vector and quaternion are reused on each call and passed to apply.
        location.interpolateLocal(joint.getLocation(), joint.getTargetLocation(), mix);
        orientation.slerpLocal(joint.getOrientation(), joint.getTargetOrientation(), mix);
        orientation.normalizeLocal();
        
        apply(target, location, orientation);
    }
    
    public double getMix() {
        return mix;
    } 
    
    protected MoreObjects.ToStringHelper appendToString( MoreObjects.ToStringHelper helper ) {
        return helper.add("joint", joint)
                .add("target", target)
                .add("mix", mix);
    }
    
    @Override
    public String toString() {
        return appendToString( MoreObjects.toStringHelper(getClass().getSimpleName()) ).toString();
    }
}
