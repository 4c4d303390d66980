package zenratia.sim;

import org.junit.jupiter.api.Test;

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
        MovementSystem movement = TestServer.get().getSystems().get(MovementSystem.class);
        Vec3d loc = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(0.5, 2, -5.5);
        EntityId cart = ed.createEntity();
        ed.setComponents(cart, new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                         ShapeInfo.create("cart.sphere", 1, ed), new Mass(50),
                         new VehicleInput(new Vec3d(), new Quatd()));
        assertTrue(TestServer.waitFor(60, () -> movement.getBody(cart) != null
                                                && movement.getBody(cart).getControlDriver() instanceof VehicleDriver));

        // Forward in a facing turned a quarter right is +x; rising too, clear of the ground
        Quatd facing = new Quatd().fromAngles(0, Math.PI / 2, 0);
        Vec3d start = movement.getBody(cart).position.clone();
        ed.setComponent(cart, new VehicleInput(new Vec3d(0, 0.5, 1), facing));
        assertTrue(TestServer.waitFor(30, () -> movement.getBody(cart).position.x > start.x + 3));
        assertEquals(start.z, movement.getBody(cart).position.z, 0.1);
        assertTrue(movement.getBody(cart).position.y > start.y + 0.5);
        assertTrue(movement.getBody(cart).orientation.mult(Vec3d.UNIT_Z).subtract(new Vec3d(1, 0, 0)).length() < 1e-6);
        ed.removeEntity(cart);
    }
}
