/*
 * Checks that a Morph driven by a MorphAnimation moves an assembly joint over time. A static door
 * assembly is spawned and its body is found in the physics bin index. The hinge joint's target
 * part is then read directly while an opening animation and then a partial closing animation run.
 * Both the Morph's final mix and the part's local position are checked after each animation ends.
 */
package zenratia.sim;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.Part;
import com.simsilica.mphys.StaticBody;
import com.simsilica.sim.GameSystemManager;

import zenratia.GameConstants;
import zenratia.assembly.AssemblyShape;
import zenratia.es.Morph;
import zenratia.es.MorphAnimation;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class MorphAnimationSystemTest {

    @Test
    public void morphAnimationMovesTheJointOverTime() throws Exception {
        EntityData ed = TestServer.getEntityData();
        GameSystemManager systems = TestServer.get().getSystems();
        MPhysSystem<?> physics = systems.get(MPhysSystem.class);

        // A door (test resource assemblies/door.assembly) whose "hinge" joint opens along z
        EntityId door = ed.createEntity();
        Vec3d loc = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(-6, 0, 0);
        ed.setComponents(door, new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                         ShapeInfo.create("door.assembly", 1, ed), new Mass(0));
        assertTrue(TestServer.waitFor(60, () -> physics.getPhysicsSpace().getBinIndex().getStaticBody(door) != null));
        StaticBody<?, ?> body = physics.getPhysicsSpace().getBinIndex().getStaticBody(door);
        // The test holds the hinge target part itself and reads its local position on each poll.
        Part hinge = ((AssemblyShape)body.shape).getJoint("hinge").getTarget();
        // At mix 0 the hinge part sits at (1, 0, 0).
        assertEquals(new Vec3d(1, 0, 0), hinge.getLocalPosition());

        // Opens over a second: part way first, then fully
        EntityId morph = ed.createEntity();
        // The animation runs the mix from 0 to 1, starting at the current step time, over the one
        // second the fourth value gives.
        ed.setComponents(morph, Morph.create(door, "Open", 0, ed),
                         MorphAnimation.create(0, 1, systems.getStepTime(), 1));
        // The 2 second limit and the bounds of 0.05 and 0.95 require an in-between position to be
        // seen, so a jump straight to the end fails.
        assertTrue(TestServer.waitFor(2, () -> hinge.getLocalPosition().z > 0.05 && hinge.getLocalPosition().z < 0.95));
        // The last frame removes the animation before it writes the end mix
        assertTrue(TestServer.waitFor(30, () -> ed.getComponent(morph, MorphAnimation.class) == null
                                                && ed.getComponent(morph, Morph.class).getMix() == 1),
                   () -> "" + ed.getComponent(morph, Morph.class));
        // At mix 1 the hinge is exactly at (1, 0, 1), so the mix moves z between 0 and 1.
        assertTrue(TestServer.waitFor(30, () -> new Vec3d(1, 0, 1).equals(hinge.getLocalPosition())));

        // Closing part way ends at the animation's end mix
        ed.setComponent(morph, MorphAnimation.create(1, 0.25, systems.getStepTime(), 0.5));
        assertTrue(TestServer.waitFor(30, () -> ed.getComponent(morph, MorphAnimation.class) == null
                                                && Math.abs(ed.getComponent(morph, Morph.class).getMix() - 0.25) < 1e-9),
                   () -> "" + ed.getComponent(morph, Morph.class));
        // With z following the mix in these checks, a final mix of 0.25 leaves z at 0.25.
        assertTrue(TestServer.waitFor(30, () -> Math.abs(hinge.getLocalPosition().z - 0.25) < 1e-9));

        ed.removeEntity(morph);
        ed.removeEntity(door);
    }
}
