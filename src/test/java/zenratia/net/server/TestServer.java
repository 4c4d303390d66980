package zenratia.net.server;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.simsilica.es.EntityData;

import zenratia.world.WorldLibrary;

/**
 *  One GameServer for the whole test run, on a free port with a temporary world
 *  folder, started by the first test that asks for it and closed when the JVM exits.
 */
public class TestServer {

    /**
     *  The world's seed, so that every run has the same terrain: gentle ground
     *  around the spawn, where the tests walk their players and nothing stands.
     */
    static final long SEED = 3;

    /**
     * Created lazily by the synchronized get(). It is never set back to null.
     */
    private static GameServer server;
    private static int port;

    public static synchronized GameServer get() throws Exception {
        if( server == null ) {
            File dir = Files.createTempDirectory("zenratia-world").toFile();
            port = freePort();
            File world = new File(dir, "world");
            WorldLibrary.create(world, world.getName(), SEED);
            server = new GameServer(world, port, null);
            server.start();
            // Tests never close the shared server. The shutdown hook does it when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        }
        return server;
    }

    public static int getPort() throws Exception {
        get();
        return port;
    }

    public static EntityData getEntityData() throws Exception {
        return get().getWorldManager().getEntityData();
    }

    public static int freePort() throws Exception {
        try( ServerSocket s = new ServerSocket(0) ) {
            // Port 0 lets the system pick a free port. The socket is closed before the port is
            // returned.
            return s.getLocalPort();
        }
    }

    /**
     *  Runs the callable on the game thread and returns its result.
     */
    public static <T> T onGame( Callable<T> c ) throws Exception {
        // Waits at most 10 seconds, then throws TimeoutException. An exception from the callable
        // comes back wrapped in ExecutionException.
        return get().getSystems().enqueue(c).get(10, TimeUnit.SECONDS);
    }

    /**
     *  Waits up to the given seconds for the condition, and returns its last value.
     */
    public static boolean waitFor( double seconds, BooleanSupplier condition ) throws InterruptedException {
        long end = System.nanoTime() + (long)(seconds * 1e9);
        // The condition is checked before the deadline, so it is always tried at least once, even
        // for 0 seconds. It is polled every 20 ms.
        while( !condition.getAsBoolean() ) {
            if( System.nanoTime() > end ) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
