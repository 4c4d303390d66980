package zenratia.sim;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.simsilica.sim.GameSystemManager;

import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class GameActionSystemTest {

    /**
     *  An action argument that notes the thread and frame the action used it in
     *  (the default type's "startSwing" action logs its first argument).
     */
    static Object witness( List<String> runs, String name, GameSystemManager systems ) {
        // The action renders its argument when it logs it. At that moment this records the name,
        // the current thread and the frame's step time, for example "a@GameLoop:12345".
        return new Object() {
            @Override
            public String toString() {
                runs.add(name + "@" + Thread.currentThread().getName() + ":" + systems.getStepTime().getTime());
                return name;
            }
        };
    }

    @Test
    public void worldActionsRunOnTheGameThreadAndSpoolOnePerFrame() throws Exception {
        GameSystemManager systems = TestServer.get().getSystems();
        GameActionSystem actions = systems.get(GameActionSystem.class);
        List<String> runs = new CopyOnWriteArrayList<>();

        // Called from the test thread, so the recorded thread name proves the action ran on the
        // game loop.
        actions.runWorldAction("startSwing", witness(runs, "run", systems));
        assertTrue(TestServer.waitFor(30, () -> runs.size() == 1));
        assertTrue(runs.get(0).startsWith("run@GameLoop:"), "runs:" + runs);

        // An unknown action is logged on the game thread and the next ones still run
        actions.runWorldAction("noSuchAction");
        for( String name : new String[] { "a", "b", "c" } ) {
            actions.spoolWorldAction("startSwing", witness(runs, name, systems));
        }
        assertTrue(TestServer.waitFor(30, () -> runs.size() == 4));
        for( int i = 1; i < 4; i++ ) {
            // Splitting on '@' and ':' gives name, thread and time, for example "b@GameLoop:200"
            // gives [b, GameLoop, 200].
            String[] parts = runs.get(i).split("[@:]");
            assertEquals(List.of("a", "b", "c").get(i - 1), parts[0]);
            assertEquals("GameLoop", parts[1]);
            if( i > 1 ) {
                // Spooled actions run one per frame, so each step time is strictly greater than
                // the one before it.
                assertTrue(Long.parseLong(parts[2]) > Long.parseLong(runs.get(i - 1).split(":")[1]), "runs:" + runs);
            }
        }
    }
}
