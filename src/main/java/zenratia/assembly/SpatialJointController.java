/*
 * Joint controller whose target is a scene spatial; each mix change converts the double-precision
 * blended pose to jME float types and sets the spatial's local translation and rotation.
 */
package zenratia.assembly;

import com.jme3.scene.Spatial;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Controls the position and orientation of some spatial
 *  based on a joint.
 *
 */
public class SpatialJointController extends JointController<Spatial> {
    static Logger log = LoggerFactory.getLogger(SpatialJointController.class);
   
    public SpatialJointController( Joint joint, Spatial spatial ) {
        super(joint, spatial);
    }

    @Override
    protected void apply( Spatial target, Vec3d location, Quatd orientation ) {    
        target.setLocalTranslation(location.toVector3f());
        target.setLocalRotation(orientation.toQuaternion());
    }
}
