package zenratia.net.server;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;

import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.RecurringTaskSystem;

import zenratia.cmd.CommandSystem;
import zenratia.shell.ShellService;

/**
 *  Starts the game server: the game systems, their game loop and the network services.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    public static final int DEFAULT_PORT = 4271;

    private final File worldDir;
    private final int port;
    private final String token;
    private final GameSystemManager systems = new GameSystemManager();
    private final Server server;
    private Thread gameLoop;
    private volatile boolean running;

    public GameServer( File worldDir, int port, String token ) throws IOException {
        this.worldDir = worldDir;
        this.port = port;
        this.token = token;
        worldDir.mkdirs();

        systems.register(RecurringTaskSystem.class, new RecurringTaskSystem());
        systems.register(CommandSystem.class, new CommandSystem());
        systems.register(ShellService.class, new ShellService());

        server = Network.createServer(port);
        server.getServices().addServices(new RpcHostedService(),
                                         new RmiHostedService(),
                                         new ChatHostedService());
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public Server getServer() {
        return server;
    }

    public void start() throws InterruptedException {
        running = true;
        // The systems are initialized, started and updated on the game thread.
        Object started = new Object();
        gameLoop = new Thread(() -> {
            systems.initialize();
            systems.start();
            synchronized( started ) {
                started.notifyAll();
            }
            while( running ) {
                systems.update();
                try {
                    Thread.sleep(16);
                } catch( InterruptedException e ) {
                    break;
                }
            }
            systems.stop();
            systems.terminate();
        }, "GameLoop");
        synchronized( started ) {
            gameLoop.start();
            started.wait();
        }
        server.start();
        log.info("Listening on port " + port + " with world:" + worldDir);
    }

    public void close() {
        log.info("Stopping server");
        if( server.isRunning() ) {
            server.close();
        }
        running = false;
        if( gameLoop != null ) {
            try {
                gameLoop.join();
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Server stopped");
    }

    public static void main( String... args ) throws Exception {
        File worldDir = null;
        int port = DEFAULT_PORT;
        String token = null;
        for( int i = 0; i < args.length; i++ ) {
            if( "--port".equals(args[i]) ) {
                port = Integer.parseInt(args[++i]);
            } else if( "--token".equals(args[i]) ) {
                token = args[++i];
            } else {
                worldDir = new File(args[i]);
            }
        }
        if( worldDir == null ) {
            System.err.println("Usage: GameServer <world folder> [--port n] [--token t]");
            System.exit(1);
        }
        GameServer gameServer = new GameServer(worldDir, port, token);
        Runtime.getRuntime().addShutdownHook(new Thread(gameServer::close, "Shutdown"));
        gameServer.start();
    }
}
