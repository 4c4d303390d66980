/*
 * Joint controller whose target is a physics part; each mix change sets the part's local position
 * and orientation directly, so a shape's part tree moves as joints are mixed.
 */
package zenratia.assembly;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Controls the position and orientation of some physics part
 *  based on a joint.
 *
 */
public class PartJointController extends JointController<Part> {
    static Logger log = LoggerFactory.getLogger(PartJointController.class);
   
    public PartJointController( Joint joint, Part part ) {
        super(joint, part);
    }

    @Override
    protected void apply( Part target, Vec3d location, Quatd orientation ) {    
        target.setLocalPosition(location);
        target.setLocalOrientation(orientation);
    }
}
