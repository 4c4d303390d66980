/*
 * Builds a whole game server from a world folder and runs it. The constructor loads the world or
 * creates one, registers shared objects and game systems with one GameSystemManager, makes sure
 * each body config's clothing design exists, registers the network serializers and assembles the
 * network server with its hosted services; a few systems that take those services are registered
 * after that. start runs initialize, start and the update loop of the systems on a thread named
 * GameLoop and opens the port only once they have started; close reverses that, and the loop
 * thread's exit closes the world. main wires both to the command line.
 */
package zenratia.net.server;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Random;
import java.util.function.Function;

import com.jme3.math.ColorRGBA;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;

import com.simsilica.account.AccountManager;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.ethereal.EtherealHost;
import com.simsilica.ethereal.zone.ZoneManager;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.net.ZoneNetworkSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mworld.World;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.RecurringTaskSystem;

import zenratia.assembly.db.SubassemblyStorage;
import zenratia.character.BodyConfig;
import zenratia.character.BodyConfigIndex;
import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.cmd.CommandSystem;
import zenratia.es.ClientComponents;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectTypeInfo;
import zenratia.item.ItemSizeHandler;
import zenratia.shape.ShapeName;
import zenratia.shape.ShapeRegistryBuilder;
import zenratia.shell.ShellService;
import zenratia.sim.*;
import zenratia.sim.ai.AgentActivationSystem;
import zenratia.sim.ai.AgentSystem;
import zenratia.sim.ai.MobEncounterSystem;
import zenratia.sim.trigger.TriggerActionSystem;
import zenratia.sim.trigger.TriggerSystem;
import zenratia.sim.world.WorldStats;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  Starts the game server: the game systems, their game loop and the network services.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    /**
     * Port used by main unless --port gives another.
     */
    public static final int DEFAULT_PORT = 4271;

    private final File worldDir;
    private final int port;
    private final String token;
    private final GameSystemManager systems = new GameSystemManager();
    private final WorldManager worldManager;
    private final ObservableEntityData ed;
    private final Server server;
    /**
     * Null until start runs; close checks it so it can be called on a server whose loop never
     * started.
     */
    private Thread gameLoop;
    /**
     * volatile because start and close write it on other threads while the GameLoop thread reads
     * it on each pass.
     */
    private volatile boolean running;

    public GameServer( File worldDir, int port, String token ) throws IOException {
        this.worldDir = worldDir;
        this.port = port;
        this.token = token;

        // A null result means the folder holds no world yet, so one is created there, named after
        // the folder and seeded with a random long.
        WorldInfo info = WorldLibrary.load(worldDir);
        if( info == null ) {
            info = WorldLibrary.create(worldDir, worldDir.getName(), new Random().nextLong());
            worldManager = WorldManager.createWorld(info);
        } else {
            worldManager = WorldManager.loadWorld(info);
        }
        // All systems and services below share this one entity data from the world manager.
        ed = worldManager.getEntityData();

        systems.register(EntityData.class, ed);
        systems.register(WorldManager.class, worldManager);
        systems.register(World.class, worldManager.getWorld());
        systems.register(CellArrayStorage.class, worldManager.getCellArrayStorage());
        systems.register(SubassemblyStorage.class, worldManager.getSubassemblyStorage());
        // Text lookups by id go to the world's text database; both the body config index and the
        // race index read through this function.
        Function<String, String> texts = id -> worldManager.getTextDb().getText(id, null);
        BodyConfigIndex bodyConfigs = BodyConfigIndex.create(texts);
        systems.register(BodyConfigIndex.class, bodyConfigs);
        // Every body config of every race's base id gets its clothing design checked here, before
        // any system starts, by writing straight into the entity data.
        for( RaceType race : RaceTypeIndex.create(texts, false).getRaces() ) {
            for( BodyConfig config : bodyConfigs.getBodyConfigs(race.getBaseId()) ) {
                createDefaultClothing(config.getClothing());
            }
        }
        systems.register(ObjectTypeRegistry.class,
                         new ObjectTypeRegistry<Activator, EntityId>(worldManager.getModManager(), id -> {
                             ObjectTypeInfo type = ed.getComponent(id, ObjectTypeInfo.class);
                             return type == null ? null : type.getTypeName(ed);
                         }));
        systems.register(ShapeFactory.class, ShapeRegistryBuilder.serverRegistry(worldManager));
        systems.register(CommandSystem.class, new CommandSystem());
        systems.register(ShellService.class, new ShellService());

        systems.register(RecurringTaskSystem.class, new RecurringTaskSystem());
        systems.register(MPhysSystem.class, new MPhysSystem(worldManager.getPhysicalWorld()));
        systems.register(ZoneNetworkSystem.class, new ZoneNetworkSystem(new ZoneManager()));
        systems.register(MovementSystem.class, new MovementSystem());
        systems.register(AttachmentSystem.class, new AttachmentSystem());
        systems.register(AppearanceSystem.class, new AppearanceSystem());
        systems.register(ContactSystem.class, new ContactSystem());
        systems.register(DestructibleObjectSystem.class, new DestructibleObjectSystem());
        systems.register(GameActionSystem.class, new GameActionSystem());
        systems.register(LagDetectionSystem.class, new LagDetectionSystem());
        systems.register(MorphSystem.class, new MorphSystem());
        systems.register(MorphAnimationSystem.class, new MorphAnimationSystem());
        systems.register(TriggerSystem.class, new TriggerSystem());

        registerSerializers();
        ChatHostedService chat = new ChatHostedService();
        DataSessionHostedService dataSessions
                = new DataSessionHostedService(systems, worldManager.getTextDb(), -2);
        dataSessions.registerDataRequestHandler(ItemSizeHandler.REQUEST_TYPE, new ItemSizeHandler(ed));
        GameSessionHostedService gameSessions = new GameSessionHostedService(systems);

        server = Network.createServer(port);
        server.getServices().addServices(new RpcHostedService(),
                                         new RmiHostedService(),
                                         new EntityDataHostedService(ed),
                                         new EtherealHost(),
                                         chat,
                                         token != null
                                            ? new AccountHostedService(worldManager, ed, () -> token)
                                            : new AccountHostedService(worldManager, ed, new AccountManager(worldDir)),
                                         new CharacterHostedService(systems),
                                         dataSessions,
                                         new DestructibleSessionHostedService(systems, -2),
                                         gameSessions);

        // Takes the player environments of the game session service created above.
        systems.register(TriggerActionSystem.class, new TriggerActionSystem(gameSessions.getPlayerEnvs()));
        systems.register(PathRecorderSystem.class, new PathRecorderSystem());
        systems.register(WorldStats.class, new WorldStats());
        // Activation first: its start sets stored agents passive before AgentSystem starts
        systems.register(AgentActivationSystem.class, new AgentActivationSystem());
        // The agent system gets the same chat service instance that the server hosts.
        systems.register(AgentSystem.class, new AgentSystem(chat));
        systems.register(MobEncounterSystem.class, new MobEncounterSystem());
    }

    /**
     *  Everybody wears the clothing design that their body config names, a design under
     *  the world entity.  A new world gets a blank one.
     */
    private void createDefaultClothing( String name ) {
        EntityId world = worldManager.getWorldEntity();
        ComponentFilter<ClothingInfo> filter = Filters.and(ClothingInfo.class,
                Filters.fieldEquals(ClothingInfo.class, "parent", world),
                Filters.fieldEquals(ClothingInfo.class, "name", name));
        // A null name means no design; a design with the same parent and name is left alone, so
        // loading a world again adds no duplicates.
        if( name == null || ed.findEntity(filter, ClothingInfo.class) != null ) {
            return;
        }
        // A new empty cell array, built with size 32, is stored; its id string names the shape in
        // the fab namespace, which ties the design entity to those stored cells.
        CellArrayId cells = worldManager.getCellArrayStorage().store(new CellArray(32));
        ed.setComponents(ed.createEntity(), new ClothingInfo(world, name),
                         ObjectTypeInfo.create("ClothingDesign", ed),
                         ShapeInfo.create(new ShapeName("fab", cells.toIdString()).toCompositeString(), 1.0, ed));
    }

    /**
     *  Registers the classes that travel over the network, in the same order on the
     *  server and the client, before either is created.
     */
    public static void registerSerializers() {
        if( Serializer.isReadOnly() ) {
            // A server in this JVM has started and locked them
            return;
        }
        Serializer.initialize();
        // These value classes are serialized field by field; the two array types below use
        // ArraySerializer.
        for( Class type : new Class[] { EntityId.class, Vec3d.class, Quatd.class, Vec3i.class,
                                        ColorRGBA.class, PromptType.class, Option.class } ) {
            Serializer.registerClass(type, new FieldSerializer());
        }
        Serializer.registerClass(byte[].class, new ArraySerializer());
        Serializer.registerClass(EntityComponent[].class, new ArraySerializer());
        ClientComponents.registerSerializers();
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public Server getServer() {
        return server;
    }

    public void start() throws InterruptedException {
        // Set before the thread starts so its first loop check sees true.
        running = true;
        // The systems are initialized, started and updated on the game thread.
        Object started = new Object();
        gameLoop = new Thread(() -> {
            systems.initialize();
            systems.start();
            // Wakes start() only after systems.start() has returned.
            synchronized( started ) {
                started.notifyAll();
            }
            while( running ) {
                try {
                    // A RuntimeException in one update is logged and the loop goes on, so one
                    // failing pass does not stop the server.
                    systems.update();
                } catch( RuntimeException e ) {
                    log.error("Error updating game systems", e);
                }
                try {
                    // A fixed 16 ms pause after each update: 1000 / 16 gives at most 62.5 passes
                    // per second, fewer as updates take longer.
                    Thread.sleep(16);
                } catch( InterruptedException e ) {
                    // An interrupt ends the loop but still falls through to stopping the systems
                    // and closing the world.
                    break;
                }
            }
            // Stop and terminate run in the reverse order of start and initialize.
            systems.stop();
            systems.terminate();
            // This also closes the entity data that the world opened
            worldManager.close();
        }, "GameLoop");
        // Starting the thread while holding the lock means the game thread cannot reach notifyAll
        // until wait() here has released the lock, so the wake-up cannot be missed.
        synchronized( started ) {
            gameLoop.start();
            started.wait();
        }
        try {
            // The port opens only after the systems have started, so no client connects to systems
            // that are not running yet.
            server.start();
        } catch( RuntimeException e ) {
            // A port in use: the world is closed before the start fails
            close();
            throw e;
        }
        log.info("Listening on port " + port + " with world:" + worldDir);
    }

    public void close() {
        log.info("Stopping server");
        // On a failed start the server may never have run, so it is closed only if running.
        if( server.isRunning() ) {
            server.close();
        }
        // Cleared after the network is down; the join then waits until the loop has stopped the
        // systems and closed the world.
        running = false;
        if( gameLoop != null ) {
            try {
                gameLoop.join();
            } catch( InterruptedException e ) {
                // Restores the interrupt flag for the caller, since the join was cut short.
                Thread.currentThread().interrupt();
            }
        }
        log.info("Server stopped");
    }

    public static void main( String... args ) throws Exception {
        File worldDir = null;
        int port = DEFAULT_PORT;
        String token = null;
        // --port and --token consume the next argument; any other argument is the world folder,
        // the last one winning. Example: world1 --port 5000 gives folder world1, port 5000 and no
        // token.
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
        // The hook calls close on JVM shutdown, stopping the network and waiting for the game loop
        // to close the world.
        Runtime.getRuntime().addShutdownHook(new Thread(gameServer::close, "Shutdown"));
        // start returns once the port is listening; main then ends while the non-daemon GameLoop
        // thread keeps the JVM alive.
        gameServer.start();
    }
}
