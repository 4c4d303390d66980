/*
 * Checks that a trigger reports a player walking through it as an ordered series of TriggerActive
 * changes. A player is spawned on the shared test server and a trigger entity is placed ahead of
 * it. A listener records each TriggerActive change that names both of them. A movement input then
 * drives the player forward until a recorded TriggerActive entity loses its component.
 */
package zenratia.sim.trigger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityComponentListener;
import com.simsilica.es.EntityId;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import zenratia.GameConstants;
import zenratia.es.MovementInput;
import zenratia.es.TriggerActive;
import zenratia.es.TriggerInfo;
import zenratia.net.server.TestServer;
import zenratia.sim.PlayerMovementTest;

import static org.junit.jupiter.api.Assertions.*;

public class TriggerSystemTest {

    @Test
    public void aPlayerWalkingThroughATriggerApproachesEntersExitsAndLeaves() throws Exception {
        ObservableEntityData ed = (ObservableEntityData)TestServer.getEntityData();
        EntityId player = PlayerMovementTest.createPlayer(6);
        Vec3d start = PlayerMovementTest.position(ed, player);

        // A tall 3x3 box 5 blocks ahead (whatever the ground does), approached from 2 blocks out
        Vec3d loc = start.floor().add(-1, -8, 5).toVec3d();
        EntityId trigger = ed.createEntity();
        // Copy-on-write lists let the waiting test read the events while the listener appends to
        // them; events holds type names in arrival order.
        List<String> events = new CopyOnWriteArrayList<>();
        List<EntityId> actives = new CopyOnWriteArrayList<>();
        EntityComponentListener listener = change -> {
            if( change.getComponentType() != TriggerActive.class ) {
                return;
            }
            TriggerActive active = (TriggerActive)change.getComponent();
            // Only changes tying this player to this trigger count, and their entity ids are kept
            // so the later removal can be matched.
            if( active != null && active.getActivator().equals(player) && active.getTrigger().equals(trigger) ) {
                actives.add(change.getEntityId());
                events.add(active.getType().toString());
            } else if( active == null && actives.contains(change.getEntityId()) ) {
                events.add("removed");
            }
        };
        ed.addEntityComponentListener(listener);
        // The trigger's components are set after the listener is added so that its first change,
        // Approaching, is not missed.
        ed.setComponents(trigger, new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                         TriggerInfo.create(TileId.fromWorld(loc.floor()), 2, 16, 2, 2));

        // A direction of (0, 0, 1) walks along +z, towards the trigger placed 5 blocks ahead in z.
        ed.setComponent(player, new MovementInput(new Vec3d(0, 0, 1), new Quatd(), (byte)0));
        assertTrue(TestServer.waitFor(15, () -> events.contains("removed")), "events:" + events);
        // The exact list fails on any missing, repeated or reordered change.
        assertEquals(List.of("Approaching", "Entered", "Exited", "removed"), events);

        ed.removeEntityComponentListener(listener);
        ed.removeEntity(player);
        ed.removeEntity(trigger);
    }
}
