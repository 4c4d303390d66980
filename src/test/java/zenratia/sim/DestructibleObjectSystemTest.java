/*
 * Runs a whole chop through the live server. A player holding a tool swings at a stone block
 * placed in front of it at hand height. The test checks that the cell is cleared, that a facsimile
 * entity with DestructibleBlock appears in that cell's physics bin and that a registered
 * DestructibleListener hears of it. Changing the facsimile's DestructibleBlock then makes the
 * system remove it and restore the block. Listener calls arrive on another thread and are stored
 * as "id:value" strings for the test thread to poll.
 */
package zenratia.sim;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.World;

import zenratia.GameConstants;
import zenratia.es.AttachedTo;
import zenratia.es.DestructibleBlock;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class DestructibleObjectSystemTest {

    @Test
    public void aSwungToolChopsAWorldBlockWhichComesBackLater() throws Exception {
        EntityData ed = TestServer.getEntityData();
        World world = TestServer.get().getSystems().get(World.class);
        DestructibleObjectSystem destructibles = TestServer.get().getSystems().get(DestructibleObjectSystem.class);
        // A copy-on-write list lets the listener add from the game side while the test thread
        // reads it inside waitFor.
        List<String> changed = new CopyOnWriteArrayList<>();
        DestructibleListener listener = (id, x, y, z, value) -> changed.add(id + ":" + value);
        destructibles.addListener(listener);

        // A player holding a tool, with a stone block in front at hand height
        EntityId player = PlayerMovementTest.createPlayer(-3);
        EntityId tool = ed.createEntity();
        ed.setComponents(tool, AttachedTo.create(player, "hand.right", new Vec3d(), new Quatd(), ed),
                         ShapeInfo.create("tool.sphere", 0.2, ed));
        // One cell up and one forward (+z) from the floored player position, which is in front of
        // a player with the default facing, at hand height.
        Vec3d block = PlayerMovementTest.position(ed, player).floor().add(0, 1, 1).toVec3d();
        int stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), -1);
        // The world cell is set inside a task queued on the game systems, and the wait below
        // confirms it took.
        TestServer.get().getSystems().enqueue(() -> { world.setWorldCell(block, stone); return null; });
        MovementSystem movement = TestServer.get().getSystems().get(MovementSystem.class);
        // The game thread may be busy generating terrain for a while
        assertTrue(TestServer.waitFor(60, () -> MaskUtils.getType(world.getWorldCell(block)) == stone
                                                && movement.getBody(player).getControlDriver() != null),
                   () -> "cell:" + world.getWorldCell(block) + " body:" + movement.getBody(player));
        // The wait above has already seen a control driver on the body, so it can be read and cast
        // here.
        PlayerDriver driver = (PlayerDriver)movement.getBody(player).getControlDriver();
        // The activity is started inside a queued game-system task, as the world edit was.
        TestServer.get().getSystems().enqueue(() -> { driver.startActivity("Swing Left"); return null; });

        // The hit block leaves the world and a chopped facsimile takes its place
        assertTrue(TestServer.waitFor(30, () -> MaskUtils.getType(world.getWorldCell(block)) == 0));
        // The facsimile is looked up by the physics bin id of the block's cell and must carry both
        // SpawnPosition and DestructibleBlock.
        EntityId fax = ed.findEntity(SpawnPosition.binFilter(GameConstants.PHYSICS_GRID.worldToId(block)), SpawnPosition.class, DestructibleBlock.class);
        assertNotNull(fax);
        assertEquals("ChopFacsimile", ed.getComponent(fax, ObjectTypeInfo.class).getTypeName(ed));
        // The facsimile shape name is built from the block type: for a stone index of 5 it would
        // read "c_5.fax".
        assertEquals("c_" + stone + ".fax", ed.getComponent(fax, ShapeInfo.class).getShapeName(ed));
        // Listeners hear of the chop right after the cell is cleared
        assertTrue(TestServer.waitFor(30, () -> changed.contains(fax + ":" + stone)), () -> "changes:" + changed);
        // Ends the swing so the tool stops swinging before the expiry part of the test.
        TestServer.get().getSystems().enqueue(() -> { driver.endActivity("Swing Left"); return null; });

        // When the facsimile expires the block is put back and the facsimile removed
        ed.setComponent(fax, new DestructibleBlock(stone, 0));
        assertTrue(TestServer.waitFor(30, () -> ed.getComponent(fax, DestructibleBlock.class) == null));
        assertEquals(stone, MaskUtils.getType(world.getWorldCell(block)));

        // The listener is removed and the tool and player deleted so later tests in the shared
        // server don't see them.
        destructibles.removeListener(listener);
        ed.removeEntity(tool);
        ed.removeEntity(player);
    }
}
