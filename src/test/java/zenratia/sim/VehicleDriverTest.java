/*
 * Spawns a sphere cart whose VehicleInput points forward and slightly up, in a facing turned a
 * quarter right. The test checks that the cart travels along +x, keeps its z, gains height, and
 * turns its body to face +x.
 */
package zenratia.sim;

import org.junit.jupiter.api.Test;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import zenratia.GameConstants;
import zenratia.es.VehicleInput;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class VehicleDriverTest {

    @Test
    public void vehicleInputDrivesTheBodyAlongItsFacing() throws Exception {
        EntityData ed = TestServer.getEntityData();
        // Placed 2 above the spawn point and 5.5 back along z, clear of the spots other tests use.
        Vec3d start = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(0.5, 2, -5.5);
        // Made with its input: forward in a facing turned a quarter right is +x; rising too
        Quatd facing = new Quatd().fromAngles(0, Math.PI / 2, 0);
        EntityId cart = ed.createEntity();
        // The spawn orientation is the identity, so any turn to +x must come from the input's
        // facing.
        ed.setComponents(cart, new SpawnPosition(GameConstants.PHYSICS_GRID, start, new Quatd()),
                         ShapeInfo.create("cart.sphere", 1, ed), new Mass(50),
                         new VehicleInput(new Vec3d(0, 0.5, 1), facing));
        // Waits for the body to exist and to get more than 1 along x before measuring from a point
        // clear of the ground.
        assertTrue(TestServer.waitFor(60, () -> PlayerMovementTest.position(ed, cart) != null
                                                && PlayerMovementTest.position(ed, cart).x > start.x + 1));
        // Clear of the ground it was made in, it goes straight along +x and up
        Vec3d from = PlayerMovementTest.position(ed, cart);
        // Another 2 along x from that point gives a stretch over which to check the course.
        assertTrue(TestServer.waitFor(30, () -> PlayerMovementTest.position(ed, cart).x > from.x + 2));
        BodyPosition pos = ed.getComponent(cart, BodyPosition.class);
        // z may drift by at most 0.1, so the cart must go straight, not sideways.
        assertEquals(from.z, pos.getLastLocation().z, 0.1);
        assertTrue(pos.getLastLocation().y > from.y + 0.5);
        // The body's forward +z, rotated by its orientation, must land on +x within 1e-6.
        assertTrue(pos.getLastOrientation().mult(Vec3d.UNIT_Z).subtract(new Vec3d(1, 0, 0)).length() < 1e-6);
        ed.removeEntity(cart);
    }
}
