/*
 * Checks that a player's client receives the cells of a destructible object made on the server,
 * and then a change to one of its cells, through the session hosted service. A client that has
 * already left is made first, and the test waits until the destructible object system holds
 * exactly one listener from this service. The world edit, the chop and the lookup of the new
 * object run together on the game thread through TestServer.onGame, which returns the object's
 * entity id. The client then awaits a "cell" line whose id, coordinates and value must match the
 * cell array the client now holds.
 */
package zenratia.net.server;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mphys.DynArray;
import com.simsilica.mworld.World;
import com.simsilica.sim.GameSystemManager;

import zenratia.GameConstants;
import zenratia.es.DestructibleBlock;
import zenratia.net.TestClient;
import zenratia.sim.DestructibleObjectSystem;

import static org.junit.jupiter.api.Assertions.*;

public class DestructibleSessionHostedServiceTest {

    /**
     *  The sessions of this service among the system's destructible listeners.
     */
    static long sessions( DestructibleObjectSystem destructibles ) {
        try {
            // getDeclaredField with setAccessible reads the field whatever its declared access, so
            // the test can see the system's registered listeners without an accessor.
            Field listeners = DestructibleObjectSystem.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            // Counts only listeners whose class is nested in DestructibleSessionHostedService,
            // including anonymous or inner listener classes, so listeners from other systems do
            // not affect the count.
            return Arrays.stream(((DynArray<?>)listeners.get(destructibles)).getArray())
                         .filter(l -> l.getClass().getEnclosingClass() == DestructibleSessionHostedService.class).count();
        } catch( ReflectiveOperationException e ) {
            // Wrapping the checked exception lets this helper be called from a BooleanSupplier
            // lambda such as the one given to waitFor.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void objectCellsAndTheirChangesReachTheClient() throws Exception {
        // A player who has left must not stand in the way of the others' changes
        TestClient gone = TestClient.inWorld();
        gone.close();
        try( TestClient c = TestClient.inWorld() ) {
            GameSystemManager systems = TestServer.get().getSystems();
            // Only the player still here listens for changes
            DestructibleObjectSystem destructibles = systems.get(DestructibleObjectSystem.class);
            // Removing the closed client's listener happens asynchronously, so the count is polled
            // for up to 10 seconds rather than checked once.
            assertTrue(TestServer.waitFor(10, () -> sessions(destructibles) == 1));
            World world = systems.get(World.class);
            int stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), -1);
            // The test block sits at an offset of (7, 10, 7) from the world spawn point.
            Vec3d block = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(7, 10, 7);
            // Chopping the top of a world block turns it into a destructible object, whose cells
            // the client asks for before the server has them
            EntityData ed = TestServer.getEntityData();
            EntityId object = TestServer.onGame(() -> {
                world.setWorldCell(block, stone);
                // The chop hits the centre of the block's top face (x + 0.5, y + 1, z + 0.5) with
                // an upward direction (0, 1, 0).
                destructibles.chop(null, null, block.add(0.5, 1, 0.5), new Vec3d(0, 1, 0), new Vec3d());
                // Searches the DestructibleBlock entities in the physics grid bin of the block,
                // and keeps the one whose spawn location equals the block's corner.
                EntityId id = ed.findEntities(SpawnPosition.binFilter(GameConstants.PHYSICS_GRID.worldToId(block)),
                                              SpawnPosition.class, DestructibleBlock.class).stream()
                                .filter(e -> block.equals(ed.getComponent(e, SpawnPosition.class).getLocation())).findFirst().get();
                // This is asserted inside the game-thread callable, right after the object is
                // made, so the client's first request for the cells comes before it has them.
                assertNull(c.destructibles.getObjectCellArray(id));
                return id;
            });
            String change = c.await("cell ");
            // String.valueOf turns a null result into "null", so a missing line fails the match
            // and is reported by the assertion below instead of throwing. The pattern takes the
            // entity id, three single-digit coordinates and a value.
            Matcher m = Pattern.compile("cell EntityId\\{id=(\\d+)\\} (\\d) (\\d) (\\d) (\\d+)").matcher(String.valueOf(change));
            assertTrue(m.matches(), change);
            assertEquals(object.getId(), Long.parseLong(m.group(1)));
            assertEquals("2 3 2", m.group(2) + " " + m.group(3) + " " + m.group(4));

            // By the time the change line has arrived, the client holds the object's full cell
            // array, which is 4 cells wide.
            CellArray cells = c.destructibles.getObjectCellArray(object);
            assertEquals(4, cells.getSizeX());
            // The mask keeps only the cell's lowest byte, which is what the reported value is
            // compared against.
            assertEquals(Integer.parseInt(m.group(5)), cells.getCell(2, 3, 2) & 0xff);
            // The player's own character is not a destructible object, so the client holds no cell
            // array for it.
            assertNull(c.destructibles.getObjectCellArray(c.character));
        }
    }
}
