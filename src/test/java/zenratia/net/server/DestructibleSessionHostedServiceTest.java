package zenratia.net.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.World;
import com.simsilica.sim.GameSystemManager;

import zenratia.net.TestClient;
import zenratia.sim.DestructibleObjectSystem;

import static org.junit.jupiter.api.Assertions.*;

public class DestructibleSessionHostedServiceTest {

    @Test
    public void objectCellsAndTheirChangesReachTheClient() throws Exception {
        // A player who has left must not stand in the way of the others' changes
        TestClient gone = TestClient.inWorld();
        gone.close();
        try( TestClient c = TestClient.inWorld() ) {
            GameSystemManager systems = TestServer.get().getSystems();
            World world = systems.get(World.class);
            int stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), -1);
            Vec3d block = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(7, 10, 7);
            // Chopping the top of a world block turns it into a destructible object
            systems.enqueue(() -> {
                world.setWorldCell(block, stone);
                systems.get(DestructibleObjectSystem.class)
                       .chop(null, null, block.add(0.5, 1, 0.5), new Vec3d(0, 1, 0), new Vec3d());
                return null;
            });
            String change = c.await("cell ");
            Matcher m = Pattern.compile("cell EntityId\\{id=(\\d+)\\} (\\d) (\\d) (\\d) (\\d+)").matcher(String.valueOf(change));
            assertTrue(m.matches(), change);
            assertEquals("2 3 2", m.group(2) + " " + m.group(3) + " " + m.group(4));

            CellArray cells = c.destructibles.getObjectCellArray(new EntityId(Long.parseLong(m.group(1))));
            assertEquals(4, cells.getSizeX());
            assertEquals(Integer.parseInt(m.group(5)), cells.getCell(2, 3, 2) & 0xff);
            assertNull(c.destructibles.getObjectCellArray(c.character));
        }
    }
}
