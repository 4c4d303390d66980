/*
 * An assembly node that stores a target pose beside its inherited resting location and
 * orientation, plus states whose verbs name its resting and target poses and a duration.
 * Controllers blend between the two poses by a mix value, and the verbs select which joints a mix
 * applies to. Equality and similarity extend the parent's checks with these extra fields.
 */
package zenratia.assembly;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Represents a joint in an assembly that can be mixed between
 *  its resting state and its target state.  Joint controllers use
 *  these to position the joint and apply animation.
 * 
 */
public class Joint extends Subassembly {
    static Logger log = LoggerFactory.getLogger(Joint.class);
  
    /**
     * Both states must be set before matchesVerb or matchesVerbs is called, since those methods
     * read their verbs directly; the no-argument and single-name constructors leave them null.
     */
    private TargetName restingState;
    private TargetName targetState;
    
    /**
     * Target pose lives in instances owned by this joint: setters copy values in, while getters
     * return the live objects, so changing a returned value changes the joint.
     */
    private Vec3d targetLocation = new Vec3d();
    private Quatd targetOrientation = new Quatd();
    
    /**
     * Defaults to 1.0 and is compared exactly in both equals and isSimilar.
     */
    private double duration = 1.0;
    
    public Joint() {
    }
    
    public Joint( String jointName ) {
        super(jointName, null);
    }
    
    public Joint( String jointName, TargetName restingState, TargetName targetState ) {
        super(jointName, null);
        this.restingState = restingState;
        this.targetState = targetState;
    }
    
    public boolean matchesVerb( String verb ) {
        // A null verb matches a state whose verb is also null, because Objects.equals treats two
        // nulls as equal.
        return Objects.equals(verb, restingState.getVerb())
               || Objects.equals(verb, targetState.getVerb());
    }
    
    /**
     * Order matters: resting is checked against the resting state and target against the target
     * state, and both must match.
     */
    public boolean matchesVerbs( String resting, String target ) {
        return Objects.equals(resting, restingState.getVerb())
               && Objects.equals(target, targetState.getVerb());
    }
  
    public void setRestingState( TargetName restingState ) {
        this.restingState = restingState;
    }
    
    public TargetName getRestingState() {
        return restingState;
    }

    public void setTargetState( TargetName targetState ) {
        this.targetState = targetState;
    }
    
    public TargetName getTargetState() {
        return targetState;
    }

    public void setTargetLocation( double x, double y, double z ) {
        setTargetLocation(new Vec3d(x, y, z));
    }

    public void setTargetLocation( Vec3d targetLocation ) {
        this.targetLocation.set(targetLocation);
    }
    
    public Vec3d getTargetLocation() {
        return targetLocation; 
    }
    
    public void setTargetOrientation( Quatd targetOrientation ) {
        this.targetOrientation.set(targetOrientation);
    }
    
    public Quatd getTargetOrientation() {
        return targetOrientation;
    }
    
    public void setDuration( double duration ) {
        this.duration = duration;
    }
    
    public double getDuration() {
        return duration;
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        // Exact class comparison means a Joint never equals a plain Subassembly with the same
        // fields, which keeps equals symmetric.
        if( o == null || o.getClass() != getClass() ) return false;
        if( !super.equals(o) ) return false;
        Joint other = (Joint)o;
        if( !Objects.equals(other.restingState, restingState) ) return false;
        if( !Objects.equals(other.targetState, targetState) ) return false;
        if( !Objects.equals(other.targetLocation, targetLocation) ) return false;
        if( !Objects.equals(other.targetOrientation, targetOrientation) ) return false;
        if( other.duration != duration ) return false;
        return true;
    }

    /**
     * Only the target location and orientation use the tolerances, through their own isSimilar
     * checks; states and duration must still match exactly.
     */
    @Override
    public boolean isSimilar( Object o, double locEpsilon, double rotEpsilon ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;
        if( !super.isSimilar(o, locEpsilon, rotEpsilon) ) return false;
        Joint other = (Joint)o;
        if( !Objects.equals(other.restingState, restingState) ) return false;
        if( !Objects.equals(other.targetState, targetState) ) return false;
        if( !other.targetLocation.isSimilar(targetLocation, locEpsilon) ) return false;
        if( !other.targetOrientation.isSimilar(targetOrientation, rotEpsilon) ) return false;
        if( other.duration != duration ) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the mutable target vectors, so changing them through the getters while the joint
        // sits in a hash-based collection changes its hash.
        return Objects.hash(super.hashCode(), restingState, targetState, targetLocation, targetOrientation, duration);
    }
    
    @Override
    protected MoreObjects.ToStringHelper appendToString( MoreObjects.ToStringHelper helper ) {
        return super.appendToString(helper)
                .add("restingState", restingState)
                .add("targetState", targetState)
                .add("targetLocation", targetLocation)
                .add("targetOrientation", targetOrientation)
                .add("duration", duration);                
    } 
}
