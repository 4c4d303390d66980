/*
 * Tests the assembly shapes built by AssemblyShapeFactory, whose second function hands the same
 * 2-size CellArray, cleared to 7, to every id. A door's hinge joint part is moved between its rest
 * and target by mix values, a larger requested scale grows the bounds radius in proportion, and
 * isSimilar fails both ways when only one node has children.
 */
package zenratia.assembly;

import com.simsilica.ext.mphys.Mass;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class AssemblyShapeTest {

    @Test
    public void setMixMovesJointPartBetweenRestAndTarget() {
        CellArray cells = new CellArray(2);
        cells.clear(7);
        AssemblyShapeFactory factory = new AssemblyShapeFactory(id -> null, id -> cells);
        AssemblyShape shape = (AssemblyShape)factory.createShape("door.assembly", 1, new Mass(3));
        Part hinge = shape.getJoint("hinge").getTarget();
        assertEquals("Joint:hinge", hinge.getName());
        // Argument order matters: Close then Open finds the hinge, the reverse finds nothing.
        assertSame(shape.getJoint("hinge"), shape.findJoint("Close", "Open"));
        assertNull(shape.findJoint("Open", "Close"));

        // Halfway between rest (1, 0, 0) and target (1, 0, 1), so z = 0.5.
        shape.setMix("Open", 0.5);
        assertEquals(new Vec3d(1, 0, 0.5), hinge.getLocalPosition());
        // A verb no joint uses leaves the hinge where it was.
        shape.setMix("Lock", 1);
        assertEquals(new Vec3d(1, 0, 0.5), hinge.getLocalPosition());
        // A Close mix of 2 stops at the target, z = 1, rather than going past it.
        shape.setMix("Close", 2);
        assertEquals(new Vec3d(1, 0, 1), hinge.getLocalPosition());
        shape.setMix("Open", 0);
        assertEquals(new Vec3d(1, 0, 0), hinge.getLocalPosition());

        // The joint's own rest pose is left as it was
        Joint joint = shape.getJoint("hinge").getJoint();
        assertEquals(new Vec3d(1, 0, 0), joint.getLocation());
    }

    @Test
    public void partsTakeTheRequestedScaleAndAnEmptyJointIsSkipped() {
        CellArray cells = new CellArray(2);
        cells.clear(7);
        Subassembly root = new Subassembly();
        root.addChild(new Subassembly("1.ca"));
        // The joint has no children, and the shape must still build at both scales.
        root.addChild(new Joint("empty"));
        AssemblyShapeFactory factory = new AssemblyShapeFactory(id -> root, id -> cells);
        MBlockShape small = factory.createShape("1.asm", 1, null);
        MBlockShape big = factory.createShape("1.asm", 2, null);
        // Scale 2 must give exactly twice the radius of scale 1.
        assertEquals(2 * small.getBoundsRadius(), big.getBoundsRadius(), 1e-9);
    }

    @Test
    public void aChildlessNodeIsNotSimilarToOneWithChildren() {
        Subassembly bare = new Subassembly("1.ca");
        Subassembly parent = new Subassembly("1.ca");
        parent.addChild(new Subassembly("2.ca"));
        assertFalse(bare.isSimilar(parent, 0.01, 0.01));
        assertFalse(parent.isSimilar(bare, 0.01, 0.01));
    }
}
