/*
 * Records a player's walk with PathRecorderSystem, plays it back, and checks that the player is
 * put back at the start and then reaches the recorded end. Each call to record, stop and play runs
 * as a game-system task, and get() blocks the test until that task has finished.
 */
package zenratia.sim;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.sim.GameSystemManager;

import zenratia.es.MovementInput;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.sim.PlayerMovementTest.position;

public class PathRecorderSystemTest {

    @Test
    public void aRecordedWalkPlaysBackAndStops() throws Exception {
        EntityData ed = TestServer.getEntityData();
        GameSystemManager systems = TestServer.get().getSystems();
        PathRecorderSystem paths = systems.get(PathRecorderSystem.class);
        EntityId player = PlayerMovementTest.createPlayer(-6);
        Vec3d start = position(ed, player);

        // Record a walk of a few blocks
        systems.enqueue(() -> { paths.record(player); return null; }).get();
        ed.setComponent(player, new MovementInput(new Vec3d(0, 0, 1), new Quatd(), (byte)0));
        assertTrue(TestServer.waitFor(30, () -> position(ed, player).z > start.z + 3));
        ed.setComponent(player, new MovementInput(new Vec3d(), new Quatd(), (byte)0));
        // Where the recording stopped, read on the game thread that moves the player
        Vec3d[] stopped = new Vec3d[1];
        // The position and the stop are read in the same task, so end is where the player stood
        // when recording ended; stop returns the duration in nanoseconds.
        long duration = systems.enqueue(() -> { stopped[0] = position(ed, player); return paths.stop(player); }).get();
        Vec3d end = stopped[0];
        // 500_000_000 ns requires more than half a second of recorded path.
        assertTrue(duration > 500_000_000L, "duration:" + duration);

        // Playing puts the player back at the start and moves it along to the end
        systems.enqueue(() -> { paths.play(player); return null; }).get();
        assertTrue(TestServer.waitFor(30, () -> position(ed, player).subtract(start).length() < 0.2));
        // The timeout is the recorded length in seconds plus 3 of slack: 1.8e9 ns gives 4.8
        // seconds.
        assertTrue(TestServer.waitFor(duration / 1e9 + 3, () -> position(ed, player).subtract(end).length() < 0.2));
        // Stopping playback returns the same duration that the recording returned.
        assertEquals(duration, (long)systems.enqueue(() -> paths.stop(player)).get());
        ed.removeEntity(player);
    }
}
