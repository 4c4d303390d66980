/*
 * A scene control holding controllers that bind joints to spatials, moving those spatials when a
 * verb's mix is set. The work happens immediately inside setMix, so the per-frame update and
 * render hooks do nothing.
 */
package zenratia.assembly;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.jme3.util.clone.Cloner;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Applies mix values to spatials by using
 *  Joints and JointControllers.
 * 
 */
public class MixControl extends AbstractControl {
    static Logger log = LoggerFactory.getLogger(MixControl.class);
 
    private List<SpatialJointController> controllers = new ArrayList<>();
 
    public boolean hasJoints() {
        return !controllers.isEmpty();
    }

    public void setMix( String verb, double mix ) {
        // Each controller whose joint lists the verb gets the mix; controllers clamp it and skip
        // unchanged values.
        for( JointController controller : controllers ) {
            if( controller.matchesVerb(verb) ) {
                controller.setMix(mix);
            }
        }
    }
    
    public void addJoint( Joint joint, Spatial target ) {
        addController(new SpatialJointController(joint, target));
    }
    
    public void addController( SpatialJointController controller ) {
        controllers.add(controller);
    }
 
    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {        
    }

    @Override
    protected void controlUpdate( float tpf ) {        
    }
    
    /**
     * Controllers are rebuilt against the cloned spatials, so a clone never moves the original's
     * spatials; the Joint objects are shared, and each new controller takes the original's mix.
     */
    @Override
    public void cloneFields( Cloner cloner, Object rawOriginal ) {
        super.cloneFields(cloner, rawOriginal);
        MixControl original = (MixControl)rawOriginal;
        this.controllers = new ArrayList<>();
        for( SpatialJointController controller : original.controllers ) {
            // The cloner maps the original target to its copy within the same clone operation, so
            // the new controller drives the cloned spatial.
            Spatial s = cloner.clone(controller.getTarget());  
            SpatialJointController copy = new SpatialJointController(controller.getJoint(), s);
            // A fresh controller starts at mix 0, so an original at 0 leaves the cloned spatial as
            // copied, while any other mix is applied to it immediately.
            copy.setMix(controller.getMix());
            addController(copy);
        }
    }
}
