/*
 * Runs a real GameServer on a free port with a world in a temporary folder. One test connects a
 * client, polls until the server lists that connection, and checks that closing stops the
 * underlying network server. The other test holds the port first, so start fails with a
 * KernelException, and then checks that no thread named "GameLoop" is left behind.
 */
package zenratia.net.server;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.kernel.KernelException;

import static org.junit.jupiter.api.Assertions.*;

@Tag("own-jvm")
public class GameServerTest {

    @TempDir
    Path dir;

    @Test
    public void startsListensAndStops() throws Exception {
        int port = TestServer.freePort();
        GameServer server = new GameServer(dir.resolve("world").toFile(), port, null);
        server.start();
        try {
            Client client = Network.connectToServer("127.0.0.1", port);
            client.start();
            // A connection shows up asynchronously, so the test polls every 20 ms for up to 10
            // seconds before asserting.
            long end = System.currentTimeMillis() + 10000;
            while( server.getServer().getConnections().isEmpty() && System.currentTimeMillis() < end ) {
                Thread.sleep(20);
            }
            assertEquals(1, server.getServer().getConnections().size());
            client.close();
        } finally {
            // The finally block closes the server even when an assertion above fails, and
            // isRunning is then checked on the closed server.
            server.close();
        }
        assertFalse(server.getServer().isRunning());
    }

    @Test
    public void aPortInUseFailsTheStartAndStopsTheGameLoop() throws Exception {
        // ServerSocket(0) binds a port chosen by the OS and holds it for the whole try block, so
        // the GameServer's bind to that port fails.
        try( ServerSocket taken = new ServerSocket(0) ) {
            GameServer server = new GameServer(dir.resolve("world").toFile(), taken.getLocalPort(), null);
            assertThrows(KernelException.class, server::start);
        }
        // The check runs after start has failed, so any thread still named "GameLoop" would be a
        // game loop that the failed start left running.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("GameLoop")));
    }
}
