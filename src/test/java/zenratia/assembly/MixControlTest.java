/*
 * Tests that MixControl moves the spatial bound to a joint to a point between the joint's rest
 * location and target pose chosen by a mix value, ignores an unknown verb, and, when its node is
 * cloned, drives the clone's own child while keeping the mix state it had.
 */
package zenratia.assembly;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.mathd.Quatd;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class MixControlTest {

    @Test
    public void movesSpatialsOfNodeByVerb() {
        Joint joint = new Joint("lid", new TargetName("Close", "Closed"), new TargetName("Open"));
        joint.setLocation(0, 1, 0);
        joint.setTargetLocation(0, 3, 0);
        joint.setTargetOrientation(new Quatd().fromAngles(Math.PI / 2, 0, 0));
        Node box = new Node("box");
        Node lid = new Node("lid");
        box.attachChild(lid);
        MixControl mix = new MixControl();
        assertFalse(mix.hasJoints());
        mix.addJoint(joint, lid);
        box.addControl(mix);

        // Halfway from rest y 1 to target y 3 gives y 2.
        mix.setMix("Open", 0.5);
        assertEquals(new Vector3f(0, 2, 0), lid.getLocalTranslation());
        mix.setMix("Lock", 1);
        assertEquals(new Vector3f(0, 2, 0), lid.getLocalTranslation());
        mix.setMix("Close", 1);
        assertEquals(new Vector3f(0, 3, 0), lid.getLocalTranslation());
        // A full Close also applies the target rotation of PI / 2 about x, read back through
        // toAngles.
        assertEquals(Math.PI / 2, lid.getLocalRotation().toAngles(null)[0], 1e-5);

        // A clone's control moves the clone's spatials, not the original's
        Node copy = (Node)box.clone();
        copy.getControl(MixControl.class).setMix("Open", 0.5);
        assertEquals(new Vector3f(0, 2, 0), copy.getChild("lid").getLocalTranslation());
        assertEquals(new Vector3f(0, 3, 0), lid.getLocalTranslation());

        // A clone of a closed box starts closed, so opening it back to rest moves its lid
        Node closed = (Node)box.clone();
        // The clone starts at the box's full Close state, so a Close mix of 0 moves its lid back
        // to rest at y 1.
        closed.getControl(MixControl.class).setMix("Close", 0);
        assertEquals(new Vector3f(0, 1, 0), closed.getChild("lid").getLocalTranslation());
    }
}
