/*
 * Physics block shape whose part tree comes with the joint controllers built for it, keyed by
 * joint name. setMix pushes a mix to every controller whose joint lists the verb, and each
 * controller moves its part at once; the find methods return the first match in the map's
 * iteration order, or null.
 */
package zenratia.assembly;

import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An MBlockShape that keeps the joint controllers of its
 *  assembly so that they can be mixed for animation.
 * 
 */
public class AssemblyShape extends MBlockShape {
    static Logger log = LoggerFactory.getLogger(AssemblyShape.class);
   
    private Map<String, PartJointController> joints;
 
    protected AssemblyShape( Part part, Map<String, PartJointController> joints) {
        super(part);
        this.joints = joints;
    }    

    /**
     * A verb matches if it equals either the resting or the target verb, so one call can move
     * several joints.
     */
    public void setMix( String verb, double mix ) {
        for( PartJointController joint : joints.values() ) {
            if( joint.matchesVerb(verb) ) {
                joint.setMix(mix); 
            }
        }
    }

    public Iterable<PartJointController> getJoints() {
        return joints.values();
    }
    
    public PartJointController getJoint( String name ) {
        return joints.get(name);
    }
    
    public PartJointController findJoint( String verb ) {
        for( PartJointController joint : joints.values() ) {
            if( joint.getJoint().matchesVerb(verb) ) {
                return joint; 
            }
        }
        return null;
    }

    /**
     * Requires verb1 to match the resting verb and verb2 the target verb; swapped arguments do not
     * match.
     */
    public PartJointController findJoint( String verb1, String verb2 ) {
        for( PartJointController joint : joints.values() ) {
            if( joint.getJoint().matchesVerbs(verb1, verb2) ) {
                return joint; 
            }
        }
        return null;
    }
}
