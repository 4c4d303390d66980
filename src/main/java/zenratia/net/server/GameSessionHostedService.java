/*
 * Hosts one game session per connected player on the server, binding a connection to a character
 * entity and sharing a session object with the client over RMI so it can send movement input,
 * shell lines, commands, actions and save requests. Hosting has to start through the two-argument
 * startHostingOnConnection, which builds the session, adds it to the player list and then
 * initializes avatar, ethereal and visibility hosting; stopHostingOnConnection closes the session
 * and removes it. The service is also a recurring task whose apply ticks every listed session,
 * clearing stalled movement input. Shell lines, commands and actions are queued onto the game
 * systems thread. Player action environments are indexed by avatar in a shared map, and each
 * session's ActivatorImpl gives actions the avatar's position, facing and block picking.
 */
package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.account.Account;
import com.simsilica.action.ActionEnvironment;
import com.simsilica.action.ObjectType;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptProvider;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.net.BodyVisibility;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.crig.es.MixConfig;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.es.server.HostedEntityData;
import com.simsilica.ethereal.EtherealHost;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mphys.DynArray;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.io.CellArrayProtocol;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.RecurringTaskSystem;
import com.simsilica.sim.SimTime;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import zenratia.GameConstants;
import zenratia.assembly.db.SubassemblyId;
import zenratia.assembly.db.SubassemblyStorage;
import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.cmd.Command;
import zenratia.cmd.CommandSystem;
import zenratia.cmd.Context;
import zenratia.es.AssemblyBlueprintInfo;
import zenratia.es.BlueprintInfo;
import zenratia.es.ClothingInfo;
import zenratia.es.EntityLink;
import zenratia.es.Holding;
import zenratia.es.MovementInput;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.AssemblyBlueprintData;
import zenratia.net.BlueprintData;
import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.shape.ShapeName;
import zenratia.shell.CommandShell;
import zenratia.shell.ShellService;
import zenratia.sim.Activator;
import zenratia.sim.PathRecorderSystem;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a hosted connection service with auto-hosting off, and as a Function<SimTime, Boolean>
 * that start adds to the RecurringTaskSystem and stop removes, so apply ticks sessions only
 * between those calls. It needs an RmiHostedService by onInitialize and an EntityDataHostedService
 * by start.
 */
public class GameSessionHostedService extends AbstractHostedConnectionService
                                      implements Function<SimTime, Boolean> {

    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);
    /**
     * Connection attribute key for the GameSessionImpl; it is set right after construction in
     * startHostingOnConnection so getGameSession can find the session, and cleared to null after
     * close.
     */
    private static final String ATTRIBUTE_SESSION = GameSessionHostedService.class.getName();
    /**
     * Connection attribute key for the player's CommandShell, set in the session constructor and
     * read back by the static getShell.
     */
    private static final String ATTRIBUTE_SHELL = "playerShell";
    /**
     * Zero movement, identity rotation and a zero flag byte; update copies it with the last facing
     * so a stalled player stops moving without turning.
     */
    private static final MovementInput EMPTY_INPUT = new MovementInput(new Vec3d(), new Quatd(), (byte)0);

    private GameSystemManager gameSystems;
    private EntityData ed;
    private CommandSystem<GameSessionImpl, EntityId> cmdProc;
    private RmiHostedService rmiService;
    /**
     * The list is changed only inside synchronized(players), and after each add or remove
     * playerArray is reassigned from getArray; apply iterates playerArray without taking the lock,
     * using whichever array was last assigned.
     */
    private DynArray<GameSessionImpl> players = new DynArray<>(GameSessionImpl.class);
    private GameSessionImpl[] playerArray = players.getArray();
    private ObjectTypeRegistry<Activator, EntityId> objectTypes;
    private ObjectType<Activator, EntityId> wandType;
    /**
     * Action environments keyed by avatar entity: put at the end of session construction, removed
     * at the end of close, exposed through getPlayerEnvs. Being a ConcurrentHashMap, puts and
     * removes from different threads need no outside locking.
     */
    private Map<EntityId, ActionEnvironment<Activator, EntityId>> playerEnvs = new ConcurrentHashMap<>();

    public GameSessionHostedService( GameSystemManager gameSystems ) {
        this.gameSystems = gameSystems;
        // With auto-hosting off the base class does not host new connections by itself; callers
        // must use startHostingOnConnection(conn, character), since the one-argument form throws.
        setAutoHost(false);
    }

    /**
     * Returns null for a connection whose session was never constructed, because the attribute is
     * set only in the GameSessionImpl constructor.
     */
    public static CommandShell getShell( HostedConnection conn ) {
        return (CommandShell)conn.getAttribute(ATTRIBUTE_SHELL);
    }

    public Map<EntityId, ActionEnvironment<Activator, EntityId>> getPlayerEnvs() {
        return playerEnvs;
    }

    /**
     * Must run before any session is constructed, because the session constructor calls
     * objectTypes.createEnvironment; start calls it before it returns.
     */
    protected void setupObjectTypes() {
        this.objectTypes = gameSystems.get(ObjectTypeRegistry.class);
        this.wandType = objectTypes.getType("BuildWand");
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        rmiService = getService( RmiHostedService.class );
        // Every session shares itself and finds its client listener through this RMI service, so
        // initialization stops here without it.
        if( rmiService == null ) {
            throw new RuntimeException("GameSessionHostedService requires an RMI service.");
        }
    }

    @Override
    public void terminate( HostedServiceManager serviceManager ) {
        super.terminate(serviceManager);
    }

    @Override
    public void start() {
        super.start();

        // The entity data is taken in start, not onInitialize; sessions, findEntity and
        // findEntityLink all read ed, so none of them can work before start.
        EntityDataHostedService eds = getService(EntityDataHostedService.class);
        if( eds == null ) {
            throw new RuntimeException("GameSessionHostedService requires an EntityDataHostedService");
        }
        this.ed = eds.getEntityData();

        // Adds this service as a recurring task, so apply is called with the current SimTime until
        // stop removes it.
        RecurringTaskSystem tasks = gameSystems.get(RecurringTaskSystem.class, true);
        tasks.addRecurringTask(this);

        this.cmdProc = gameSystems.get(CommandSystem.class);

        // Record, play and stop drive the PathRecorderSystem for the command's subject.
        cmdProc.registerCommand( "record", new RecordCommand() );
        cmdProc.registerCommand( "play", new PlayCommand() );
        cmdProc.registerCommand( "stop", new StopCommand() );

        // Register the activate commands
        ActivateCommand activate = new ActivateCommand();
        // One ActivateCommand instance serves all four names and branches on the cmd string it
        // receives.
        cmdProc.registerCommand("activatePrimary", activate);
        cmdProc.registerCommand("activatePrimaryAlt", activate);
        cmdProc.registerCommand("activateSecondary", activate);
        cmdProc.registerCommand("activateSecondaryAlt", activate);

        // Make sure that all of the registered command names get
        // registered as strings with the entity data system.
        for( String s : cmdProc.getCommandNames() ) {
            // Creating the string ids up front lets clients send integer ids; executeCommand(int,
            // ...) turns them back into names through this same string table.
            ed.getStrings().getStringId(s, true);
        }

        setupObjectTypes();
        // Every object type's action names get ids the same way, so runAction and
        // runActionIfExists can resolve an action id sent by the client.
        for( ObjectType<Activator, EntityId> t : objectTypes ) {
            for( String s : t.getActionNames() ) {
                ed.getStrings().getStringId(s, true);
            }
        }

        // Insure the default type's actions are also registered
        ObjectType<Activator, EntityId> defaultType = objectTypes.getDefaultType();
        // The default type's action names are registered as well; when the registry has no default
        // type this step is skipped.
        if( defaultType != null ) {
            for( String s : defaultType.getActionNames() ) {
                ed.getStrings().getStringId(s, true);
            }
        }
    }

    @Override
    public void stop() {
        super.stop();

        // Removes the task added in start, so apply stops ticking sessions.
        RecurringTaskSystem tasks = gameSystems.get(RecurringTaskSystem.class, true);
        tasks.removeRecurringTask(this);
    }

    /**
     * Always throws: a session cannot be built without a character entity.
     */
    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        // We just can't, can't do it.  We need a character.
        throw new UnsupportedOperationException("Autohosting not supported");
    }

    /**
     * Order of steps: the session is constructed (backup link, shell, spawn position, avatar
     * components, action environment, with the account read from AccountHostedService for conn),
     * stored as a connection attribute, announced as joining, shared over RMI, added to the tick
     * list and initialized; only then is chat started under the player's name.
     */
    public void startHostingOnConnection( HostedConnection conn, EntityId character ) {
        log.debug( "startHostingOnConnection(" + conn + ", " + character + ")" );

        // Create the player session 
        GameSessionImpl session = new GameSessionImpl(conn, character);
        conn.setAttribute(ATTRIBUTE_SESSION, session);
        EventBus.publish(PlayerEntityEvent.playerEntityJoining, new PlayerEntityEvent(character, conn));

        // Set up the session's RMI interface
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        rmi.share(session, GameSession.class);

        // Add the session to the list of players
        synchronized( players ) {
            // Added before initialize, so apply may tick this session as soon as playerArray is
            // reassigned.
            players.add(session);
            playerArray = players.getArray();
        }

        // Finish setting up the player session
        session.initialize();

        // Start the chat service on the connection
        ChatHostedService chat = getService(ChatHostedService.class);
        // Chat is hosted under the character's Name component, as returned by getPlayerName.
        chat.startHostingOnConnection(conn, session.getPlayerName());
    }

    /**
     * Null when the connection was never hosted here or has already been stopped.
     */
    protected static GameSessionImpl getGameSession( HostedConnection conn ) {
        return (GameSessionImpl)conn.getAttribute(ATTRIBUTE_SESSION);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug( "stopHostingOnConnection(" + conn + ")" );

        // A missing session is ignored, so a second stop on the same connection does nothing.
        GameSessionImpl session = getGameSession( conn );
        if( session != null ) {
            // close runs first, publishing the leaving and left events and backing up the avatar
            // shape, before the session leaves the tick list.
            session.close();

            // Remove the session from the list of players
            synchronized( players ) {
                players.remove(session);
                playerArray = players.getArray();
            }
            // Clearing the attribute is what makes later getGameSession calls return null.
            conn.setAttribute(ATTRIBUTE_SESSION, null);    
        }
    }

    @Override
    public Boolean apply(SimTime time) {
        // Called each time the recurring task runs; each session's update only checks its input
        // timeout.
        for( GameSessionImpl sess : playerArray ) {
            sess.update(time);
        }
        return true;
        
    }

    /**
     * Builds a field-equality filter on the given component type and returns an entity whose
     * component matches, or whatever EntityData.findEntity returns when none match.
     */
    protected EntityId findEntity( Class<? extends EntityComponent> type, String field, Object value ) {
        ComponentFilter filter = Filters.fieldEquals(type, field, value);
        return ed.findEntity(filter, type);
    }

    /**
     * Looks for an entity carrying an EntityLink of the given type that points at target, passing
     * null for the second filter argument; the session constructor uses it with "backup" to find
     * the avatar's shape store.
     */
    protected EntityId findEntityLink( String type, EntityId target ) {
        ComponentFilter<EntityLink> filter = EntityLink.filter(type, null, target, ed);
        return ed.findEntity(filter, EntityLink.class);
    }


    /**
     *  Manages the control points, etc. of a specific player.
     */
    private class GameSessionImpl implements GameSession {

        /**
         * characterEntity and avatarEntity start as the same id; input, shapes, shell, activator
         * and playerEnvs are keyed by the avatar, while Name and SpawnPosition are read from the
         * character.
         */
        private HostedConnection conn;
        private GameSessionListener callback;
        private EntityId characterEntity;
        private EntityId avatarEntity;
        /**
         * Entity linked to the avatar by a "backup" EntityLink; close parks the avatar's ShapeInfo
         * here and the next constructor reads it back.
         */
        private EntityId backupEntity;
        private CommandShell shell;
        private Vec3d spawnLoc;
        private Quatd spawnRot;
        private Context<GameSessionImpl> commandContext;
        private ActivatorImpl activator;
        private ActionEnvironment<Activator, EntityId> actionEnv;

        // Used to manage lag/disconnects... we clear the movement input
        // if we haven't heard from them in a while.
        private long lastMoveTime = System.currentTimeMillis();
        /**
         * Stays null until the first input arrives; setMovementInput compares against it to skip
         * repeats and to detect drag1 transitions.
         */
        private MovementInput lastInput;
        /**
         * True once update has sent the empty input after a stall; the next client input resets
         * it.
         */
        private boolean clearedInput;

        /**
         * Builds every piece of per-player state before the session is shared or initialized.
         * objectTypes must already be set by setupObjectTypes.
         */
        public GameSessionImpl( HostedConnection conn, EntityId characterEntity ) {
            this.conn = conn;
            this.characterEntity = characterEntity;
            this.avatarEntity = characterEntity;

            // Check for the "backup" character, set up if necessary
            backupEntity = GameSessionHostedService.this.findEntityLink("backup", avatarEntity);
            // Stays null when the backup entity is created here; it is used only if the avatar
            // itself has no ShapeInfo.
            ShapeInfo existingShape = null;
            if( backupEntity != null ) {
                log.info("Found:" + avatarEntity + " backup:" + backupEntity);
                existingShape = ed.getComponent(backupEntity, ShapeInfo.class);
            } else {
                // A new backup entity gets a link from itself to the avatar, so findEntityLink
                // finds it on the next login.
                backupEntity = ed.createEntity();
                ed.setComponents(backupEntity, 
                                 EntityLink.create(backupEntity, avatarEntity, "backup", ed));
                log.info("Created:" + avatarEntity + " backup:" + backupEntity);
            }

            // Set up the shell 
            ShellService shellService = gameSystems.get(ShellService.class);
            // The output lambda reads the callback field each time a line is written, not when the
            // shell is created, so it uses whatever listener getCallback has cached by then.
            this.shell = shellService.createChildShell(avatarEntity);
            shell.setOutput((s)->callback.newConsoleMessage(s));
            conn.setAttribute(ATTRIBUTE_SHELL, shell);

            // Shell scripts reach the avatar id and the connection through these variables.
            shell.put("avatar", avatarEntity);
            shell.put("connection", conn);

            commandContext = new Context<>(this);
            // The activator's vars map is assigned further down from the action environment, so
            // activator properties cannot be used before that point.
            activator = new ActivatorImpl(this, avatarEntity, gameSystems);


            WorldManager world = gameSystems.get(WorldManager.class, true);

            // Spawn rules: a saved SpawnPosition is reused; otherwise the world spawn point is
            // raised 20 units on y and saved. A world point of (10, 64, -3) becomes (10, 84, -3)
            // before the centering step below.
            SpawnPosition pos = ed.getComponent(characterEntity, SpawnPosition.class);
            if( pos == null ) {
                log.info("Player has no previous spawn position, getting it from the world...");
                spawnLoc = world.getInfo().getSpawnPoint();
                log.info("spawnLoc:" + spawnLoc);
                spawnLoc.y += 20;
                pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, new Quatd());

                // And just go ahead write the new spawn point
                ed.setComponent(characterEntity, pos);
            }             
            // Setup a proper spawn-point         
            spawnLoc = pos.getLocation();
            spawnRot = pos.getOrientation();

            // If the spawn location is aligned to a boundary then we'll shift
            // it to the middle of the block... just for avatar purposes
            if( Math.floor(spawnLoc.x) == spawnLoc.x && Math.floor(spawnLoc.z) == spawnLoc.z ) {
                log.info("Adjusting spawn loc to block center");
                spawnLoc.x += 0.5;
                spawnLoc.z += 0.5;
 
                pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, spawnRot);
                ed.setComponent(characterEntity, pos);
            }

            // Write the spawn position to the character as their new
            // spawn point.
            pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, spawnRot);
            // Written again on every login, whichever branches ran, with the orientation kept from
            // the stored position.
            ed.setComponent(characterEntity, pos);

            // The (int) casts truncate toward zero, so an x of -2.5 reads column -2; the elevation
            // is only logged.
            int elevation = world.getElevation((int)spawnLoc.x, (int)spawnLoc.z);

            log.info("spawn loc:" + spawnLoc + "  real elevation:" + elevation);
 
            // Shape choice: the avatar's own ShapeInfo, else the copy close saved on the backup
            // entity, else the default rig at scale 1.0.
            ShapeInfo avatarShape = ed.getComponent(avatarEntity, ShapeInfo.class);
            if( avatarShape == null ) {
                avatarShape = existingShape;
            }
            if( avatarShape == null ) {
                // Sane default
                log.info("No existing shape info found for:" + avatarEntity + " creating default");
                avatarShape = ShapeInfo.create("human/female/human-female.rig", 1.0, ed);
            }
 
            // Set up the physics for the avatar
            ed.setComponents(avatarEntity,
                             new Mass(60),
                             new MovementInput(new Vec3d(), spawnRot, (byte)0),
                             avatarShape);

            // Do the animation very manually 
            log.info("Adding animation config to:" + avatarEntity);
            // A separate entity holds the AnimationConfig that points at the avatar; a new one is
            // created on every session construction.
            EntityId anim = ed.createEntity();
            ed.setComponents(anim, 
                             new AnimationConfig(avatarEntity, 
                                          new LayerConfig(null, "Idle", "Walk", "Jog", "Swing", "SwingDownRightShoulder"), 
                                          new MixConfig("Swing")
                             ));

            // The environment acts through this session's activator, and prompts raised by actions
            // reach this client through UserPrompts.
            actionEnv = objectTypes.createEnvironment(activator);
            actionEnv.setPromptProvider(new UserPrompts(this));
            shell.setVariables(actionEnv.getVariables());

            // Both the shell and the activator receive actionEnv.getVariables(), so getProperty
            // and setProperty work on the map that call returns.
            activator.vars = actionEnv.getVariables();

            // Load the account onto the action environment so we can work
            // with system-wide actions.
            Account account = AccountHostedService.getAccount(conn);
            // Puts the connection's account into the environment as the account variable for
            // actions.
            actionEnv.setVar("account", account);

            // Now we can put the abstract action environment into
            // the quick index by avatar so that we can use the command
            // line.
            playerEnvs.put(avatarEntity, actionEnv);

            // Drop any held entity that has no known object type
            Holding holding = ed.getComponent(avatarEntity, Holding.class);
            // A held entity without ObjectTypeInfo has no type to run actions on, so Holding is
            // removed; setMovementInput treats a missing Holding as holding nothing.
            if( holding != null 
                && ed.getComponent(holding.getTarget(), ObjectTypeInfo.class) == null ) {

                // Then this is an invalid entity 
                log.info("Unknown object type for held entity:" + holding.getTarget() + "  Removing holding component.");
                ed.removeComponent(avatarEntity, Holding.class);
            }
        }

        /**
         * Reads the character's Name component; chat hosting uses it as the player's name.
         */
        public String getPlayerName() {
            Name name = ed.getComponent(characterEntity, Name.class);
            return name.getName();
        }

        public ActionEnvironment<Activator, EntityId> getActionEnvironment() {
            return actionEnv;
        }

        /**
         * Runs after the session joins the tick list. With no client listener it only warns and
         * the avatar is not sent; the other steps still start ethereal hosting at spawnLoc under
         * the character id, tie BodyPosition visibility to the connection, and publish
         * playerEntityJoined.
         */
        public void initialize() {
            log.info("GameSessionImpl.initialize()");

            // Send the avatar to the client
            if( getCallback(false) != null ) {
                getCallback(true).setAvatar(avatarEntity);
            } else {
                log.warn("No game session callback registered so can't send avatar entity.");
            }

            log.info("Spawning user at:" + spawnLoc);
            // Inform the ethereal service about the players connection
            // and starting location 
            EtherealHost ethereal = getService(EtherealHost.class);
            // Ethereal hosting has to start before visibility is registered, because
            // BodyVisibility is built from ethereal's state listener for this connection.
            ethereal.startHostingOnConnection(conn);
            ethereal.setConnectionObject(conn, characterEntity.getId(), spawnLoc);

            // Register a BodyPosition visibility check for the connection
            EntityDataHostedService eds = getService(EntityDataHostedService.class);
            HostedEntityData hed = eds.getHostedEntityData(conn);
            if(hed == null) {
                throw new RuntimeException("Can't get hosted entity data for:" + conn);
            }

            hed.registerComponentVisibility( new BodyVisibility(ethereal.getStateListener(conn)) );

            // Publish the player's session object to the event system
            EventBus.publish(PlayerEntityEvent.playerEntityJoined, new PlayerEntityEvent(avatarEntity, conn));

            log.info("GameSessionImpl.initialized()");
        }

        /**
         * Publishes leaving, removes the shell, copies the avatar's ShapeInfo to the backup
         * entity, removes it from the avatar, publishes left and finally drops the environment
         * from playerEnvs.
         */
        public void close() {
            log.debug("Closing game session for:" + conn);

            // Publish the player's session object to the event system
            EventBus.publish(PlayerEntityEvent.playerEntityLeaving, new PlayerEntityEvent(avatarEntity, conn));

            // Shutdown the shell
            ShellService shellService = gameSystems.get(ShellService.class);
            shellService.removeShell(avatarEntity); 

            // Remember the avatar shape info but remove the original                         
            ShapeInfo shape = ed.getComponent(avatarEntity, ShapeInfo.class);
            if( shape == null ) {
                log.error("Player:" + avatarEntity + " has no shape to backup to:" + backupEntity);
            } else {
                ed.setComponent(backupEntity, shape);
            }
            // With the copy on the backup entity, the next constructor restores this shape
            // whenever the avatar has none of its own.
            ed.removeComponent(avatarEntity, ShapeInfo.class); 

            // Publish the player's session object to the event system
            EventBus.publish(PlayerEntityEvent.playerEntityLeft, new PlayerEntityEvent(avatarEntity, conn));

            playerEnvs.remove(avatarEntity);
        }

        @Override
        public EntityId getCharacter() {
            return characterEntity;
        }
        
        @Override
        public EntityId getAvatar() {
            return avatarEntity;
        }
 
        /**
         * Every call counts as contact and rearms the lag timeout, even when the input equals the
         * last one and the rest is skipped.
         */
        @Override
        public void setMovementInput(MovementInput input) {
            lastMoveTime = System.currentTimeMillis();
            clearedInput = false;
            
            // Skip input that hasn't changed
            if( input.equals(lastInput) ) {
                return;
            } 
            // Action errors are logged and swallowed, so the movement input below is still stored
            // and applied.
            try {
                // Swing logic applies only while holding a target: wasDrag1 is the previous
                // input's drag1 and isDrag1 the new one's, both false without a target. false to
                // true runs startSwing, true to true runs swing, true to false runs stopSwing,
                // each with the new facing. Because unchanged input returns early, swing repeats
                // only when another part of the input, such as facing, changes.
                Holding holding = ed.getComponent(avatarEntity, Holding.class);
                EntityId target = holding == null ? null : holding.getTarget();
                boolean wasDrag1 = lastInput == null || target == null ? false : lastInput.isDrag1();
                boolean isDrag1 = input.isDrag1() && target != null;
                if( isDrag1 ) {
                    if( wasDrag1 ) {
                        // loop the action
                        actionEnv.runAction(target, "swing", input.getFacing());
                    } else {
                        actionEnv.runAction(target, "startSwing", input.getFacing());
                    }
                } else {
                    if( wasDrag1 ) {
                        actionEnv.runAction(target, "stopSwing", input.getFacing());
                    }
                }
            } catch( RuntimeException e ) {
                log.error("Error processing swing event", e);
            }
            // lastInput advances even if the swing action failed, and the input is written to the
            // avatar entity.
            lastInput = input;
            ed.setComponent(avatarEntity, input);
        }
 
        /**
         * Uses wall-clock time, not SimTime, and does nothing before the first input arrives or
         * once input has been cleared.
         */
        public void update(SimTime time) {
            if( !clearedInput && lastInput != null ) {
                // 200 ms: input last received at t=1000 is cleared on the first tick after t=1200.
                final long TIMEOUT = 200;
                long t = System.currentTimeMillis();
                if( t - lastMoveTime > TIMEOUT ) {
                    log.warn("Clearing input because of lag:" + conn + "  entity:" + avatarEntity);
                    // setMovementInput resets clearedInput to false and lastMoveTime to now, so
                    // clearedInput must be set after this call; the empty input keeps the last
                    // facing and goes through the same swing handling.
                    setMovementInput(EMPTY_INPUT.changeFacing(lastInput.getFacing()));
                    clearedInput = true;
                }
            } 
        }
 
        /**
         * Runs the line later on the game systems thread with this player's environment pushed as
         * current; errors are logged and echoed to the player, and the finally pops the
         * environment on every path so push and pop stay paired.
         */
        @Override
        public void executeShell( String cmd ) {
            gameSystems.enqueue(()->{
                if( log.isTraceEnabled() ) {
                    log.trace("shell push:" + actionEnv);
                }
                ActionEnvironment.pushCurrentEnvironment(actionEnv);
                try {
                    shell.execute(cmd);
                } catch( Exception e ) {
                    log.error(conn + ":Error running command:" + cmd, e); 
                    echo("Error:" + e.getMessage());
                } finally {
                    if( log.isTraceEnabled() ) {
                        log.trace("shell pop:" + actionEnv);
                    }
                    ActionEnvironment.popCurrentEnvironment(actionEnv);
                }
                return null;
            });
        }

        /**
         * Resolves the id through the string table filled in start, then takes the string path.
         */
        @Override
        public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
            String cmd = ed.getStrings().getString(cmdId);
            executeCommand(cmd, subject, parms);
        }

        /**
         * Same queuing and environment push as executeShell, but the command runs with this
         * session's Context; exceptions are not caught here, only the pop is guaranteed.
         */
        @Override
        public void executeCommand( String cmd, EntityId subject, Object... parms ) {
            gameSystems.enqueue(()->{
                if( log.isTraceEnabled() ) {
                    log.trace("command push:" + actionEnv);
                }
                ActionEnvironment.pushCurrentEnvironment(actionEnv);
                try {
                    cmdProc.execute( commandContext, cmd, subject, parms );
                } finally {
                    if( log.isTraceEnabled() ) {
                        log.trace("command pop:" + actionEnv);
                    }
                    ActionEnvironment.popCurrentEnvironment(actionEnv);
                }
                return null;
            });
        }

        @Override
        public void runAction( EntityId target, int actionId, Object... parms ) {
            // The id becomes an action name through the entity string table, which start filled
            // with every registered action name.
            String actionName = ed.getStrings().getString(actionId);
            runAction(target, actionName, parms);
        }

        /**
         * Queued on the game systems thread; unlike the command path it pushes no environment and
         * calls runAction on it directly, logging runtime errors along with the arguments.
         */
        @Override
        public void runAction( EntityId target, String actionName, Object... parms ) {
            gameSystems.enqueue(()->{
                try {
                    actionEnv.runAction(target, actionName, parms);
                } catch( RuntimeException e ) {
                    log.error("Error running action:" + actionName + " on target:" + target + " with:" + Arrays.asList(parms), e);
                }
                return null;
            });
        }

        @Override
        public void runActionIfExists( EntityId target, int actionId, Object... parms ) {
            // Resolves the id the same way as runAction before taking the string path.
            String actionName = ed.getStrings().getString(actionId);
            runActionIfExists(target, actionName, parms);
        }

        /**
         * Same as runAction but calls runActionIfExists on the environment.
         */
        @Override
        public void runActionIfExists( EntityId target, String actionName, Object... parms ) {
            gameSystems.enqueue(()->{
                try {
                    actionEnv.runActionIfExists(target, actionName, parms);
                } catch( RuntimeException e ) {
                    log.error("Error running action:" + actionName + " on target:" + target + " with:" + Arrays.asList(parms), e);
                }
                return null;
            });
        }

        /**
         * Runs on the calling thread, not queued: the long is wrapped as a CellArrayId and the
         * stored array is encoded with CellArrayProtocol.
         */
        @Override
        public byte[] getCellArrayBytes( long id ) {
            CellArray array = gameSystems.get(CellArrayStorage.class).get(new CellArrayId(id));
            return CellArrayProtocol.toBytes(array);
        }

        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return gameSystems.get(CellArrayStorage.class).get(id);
        }

        /**
         * Flow: decode the bytes into bpData.array, take a new entity or load the existing
         * BlueprintInfo, stop if it is not a blueprint or its parent is not this avatar, store the
         * cell array, then write info, object name, shape and creator. Storage comes after both
         * checks, so a rejected request stores nothing.
         */
        @Override
        public void saveBlueprintData( BlueprintData bpData, byte[] cellArray ) {
            // The decoded array replaces whatever bpData.array held, so the stored cells always
            // come from these bytes.
            bpData.array = CellArrayProtocol.fromBytes(cellArray);

            log.info("Need to save:" + bpData + "  bytes:" + cellArray.length);
           
            EntityId bpEntity;
            BlueprintInfo info;
            if( bpData.blueprintId == null ) {
                // Then we create a new one.
                bpEntity = ed.createEntity();
                info = new BlueprintInfo(avatarEntity, bpData.name, bpData.offset);
            } else {
                // Else we get the old one
                bpEntity = bpData.blueprintId;
                info = ed.getComponent(bpEntity, BlueprintInfo.class);
                if( info == null ) {
                    log.error("BlueprintData refers to non-blueprint ID:" + bpData);
                    return;
                }
                // Ownership is the blueprint's parent id; only the avatar that created it can
                // change it.
                if( !Objects.equals(info.getParent(), avatarEntity) ) {
                    log.error("BlueprintData does not belong to this player:" + avatarEntity + " data:" + bpData);
                    return;
                }              
                // Update the info
                info = info.changeOffset(bpData.offset); 
                // Offset and name are applied to a new info value; the entity is not written until
                // the final setComponents.
                info = info.changeName(bpData.name);             
            }

            // Save the blueprint shape points
            CellArrayStorage storage = gameSystems.get(CellArrayStorage.class);
            // The returned id names the shape file; a carved blueprint gets a c_ prefix, so a file
            // name N becomes c_N.
            CellArrayId cellId = storage.store(bpData.array);       
 
            String shapeName = cellId.toFileName();
            if( bpData.carved ) {
                // Carved shapes get a "c_" prefix
                shapeName = "c_" + shapeName;
            }
 
            // Make sure the entity is up to date
            ed.setComponents(bpEntity, info, 
                                       ObjectName.create(bpData.objectName, ed),
                                       ShapeInfo.create(shapeName, bpData.scale, ed),
                                       new CreatedBy(avatarEntity));             
        }

        /**
         * Encodes the array and reuses the byte path, so both entry points share the same checks
         * and storage.
         */
        @Override
        public void saveBlueprintData( BlueprintData bpData ) {
            byte[] bytes = CellArrayProtocol.toBytes(bpData.array);
            saveBlueprintData(bpData, bytes);
        }

        /**
         * Same flow as saveBlueprintData, but the payload is a subassembly kept in
         * SubassemblyStorage, there is no offset, and the shape always has scale 1.0.
         */
        @Override
        public void saveAssemblyBlueprintData( AssemblyBlueprintData bpData, byte[] bytes ) {
            bpData.subassembly = SubassemblyProtocol.fromBytes(bytes);

            log.info("Need to save:" + bpData + "  bytes:" + bytes.length);
           
            EntityId bpEntity;
            AssemblyBlueprintInfo info;
            if( bpData.blueprintId == null ) {
                // Then we create a new one.
                bpEntity = ed.createEntity();
                info = new AssemblyBlueprintInfo(avatarEntity, bpData.name);
            } else {
                // Else we get the old one
                bpEntity = bpData.blueprintId;
                info = ed.getComponent(bpEntity, AssemblyBlueprintInfo.class);
                if( info == null ) {
                    log.error("AssemblyBlueprintData refers to non-blueprint ID:" + bpData);
                    return;
                }
                if( !Objects.equals(info.getParent(), avatarEntity) ) {
                    log.error("AssemblyBlueprintData does not belong to this player:" + avatarEntity + " data:" + bpData);
                    return;
                }
                // Update the info
                info = info.changeName(bpData.name);
            }

            // Save the subassembly
            SubassemblyStorage storage = gameSystems.get(SubassemblyStorage.class);
            SubassemblyId asmId = storage.store(bpData.subassembly);
 
            // The shape name is the subassembly id's file name, with no carved prefix.
            String shapeName = asmId.toFileName();

            // Make sure the entity is up to date
            ed.setComponents(bpEntity, info, 
                                       ObjectName.create(bpData.objectName, ed),
                                       ShapeInfo.create(shapeName, 1.0, ed),
                                       new CreatedBy(avatarEntity));             
        }

        /**
         * Encodes the subassembly and reuses the byte path.
         */
        @Override
        public void saveAssemblyBlueprintData( AssemblyBlueprintData bpData ) {
            byte[] bytes = SubassemblyProtocol.toBytes(bpData.subassembly);
            saveAssemblyBlueprintData(bpData, bytes);
        }

        /**
         * Same flow as the blueprint save, checked against ClothingInfo; the entity also gets the
         * ClothingDesign object type.
         */
        @Override
        public void saveClothingData( ClothingData cData, byte[] cellArray ) {
            cData.array = CellArrayProtocol.fromBytes(cellArray);

            log.info("Need to save:" + cData + "  bytes:" + cellArray.length);
           
            EntityId clothingEntity;
            ClothingInfo info;
            if( cData.clothingId == null ) {
                // Then we create a new one.
                clothingEntity = ed.createEntity();
                info = new ClothingInfo(avatarEntity, cData.name);
            } else {
                // Else we get the old one
                clothingEntity = cData.clothingId;
                info = ed.getComponent(clothingEntity, ClothingInfo.class);
                if( info == null ) {
                    log.error("ClothingData refers to non-clothing ID:" + cData);
                    return;
                }
                if( !Objects.equals(info.getParent(), avatarEntity) ) {
                    log.error("ClothingData does not belong to this player:" + avatarEntity + " data:" + cData);
                    return;
                }              
                // Update the info
                info = info.changeName(cData.name);             
            }

            // Save the clothing shape points
            CellArrayStorage storage = gameSystems.get(CellArrayStorage.class);
            CellArrayId cellId = storage.store(cData.array);       
 
            // The shape name is composed from the fab prefix and the cell id string, not a file
            // name.
            ShapeName shapeName = new ShapeName("fab", cellId.toIdString());
 
            // Make sure the entity is up to date
            ed.setComponents(clothingEntity, info, 
                                       ObjectName.create(cData.objectName, ed),
                                       ObjectTypeInfo.create("ClothingDesign", ed),                                       
                                       ShapeInfo.create(shapeName.toCompositeString(), 1.0, ed),
                                       new CreatedBy(avatarEntity));
        }

        /**
         * Encodes the array and reuses the byte path.
         */
        @Override
        public void saveClothingData( ClothingData cData ) {
            byte[] bytes = CellArrayProtocol.toBytes(cData.array);
            saveClothingData(cData, bytes);
        }

        /**
         * Writes to the shell output, which sends the text to the client console.
         */
        protected void echo( String val ) {
            shell.getOutput().accept(val);
        }
 
        /**
         * Fetches the client's GameSessionListener over RMI on first need and caches it; while
         * none is found each call retries, throwing when failFast is true and otherwise warning
         * and returning null.
         */
        protected GameSessionListener getCallback( boolean failFast ) {
            // If we don't have a callback yet, then maybe
            // we can create one 
            if( callback == null ) {
                RmiRegistry rmi = rmiService.getRmiRegistry(conn); 
                callback = rmi.getRemoteObject(GameSessionListener.class);
                if( callback == null ) {
                    if( failFast ) {
                        throw new RuntimeException("Unable to locate client callback for GameSessionListener");
                    }
                    log.warn("Unable to locate client callback for GameSessionListener");
                }
            }
            return callback;
        } 
    }

    /**
     * Handles the four activate names; parms[0] is the pressed state and only Boolean.TRUE counts
     * as pressed. Both primary names throw UnsupportedOperationException. activateSecondary works
     * only on press: it picks along the avatar's eye ray, recalculates lighting for the column
     * holding the first hit and echoes the time taken.
     */
    private class ActivateCommand implements Command<GameSessionImpl, EntityId> {

        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            log.info(getClass().getSimpleName() + "(" + cmd + ", " + Arrays.asList(parms) + ")");
            log.info("parms[0] class:" + parms[0].getClass());
            boolean pressed = Boolean.TRUE.equals(parms[0]);
            
            if( "activatePrimary".equals(cmd) ) {               
                 throw new UnsupportedOperationException();
            } else if( "activatePrimaryAlt".equals(cmd) ) {
                 throw new UnsupportedOperationException();
            } else if( "activateSecondary".equals(cmd) ) {
               if( !pressed ) {
                  return; 
               }

               log.info("-------------------recalculating lighting----------");
               Iterator<BlockIterator.Intersection> it = context.getSource().activator.pick();
               // No hit within the ray length means nothing is recalculated and nothing is echoed.
               if( it.hasNext() ) {
                   // run the lighting recalculation on the column
                   BlockIterator.Intersection intersect = it.next();
                   // The World system is cast to DefaultWorld to reach recalculateLighting.
                   DefaultWorld world = (DefaultWorld)gameSystems.get(World.class);
                   ColumnId colId = ColumnId.fromWorld(intersect.getPoint()); 
                           
                   long start = System.nanoTime();
                   world.recalculateLighting(colId);
                   long end = System.nanoTime();
                   // Nanoseconds to milliseconds with two decimals: a difference of 2,345,678 ns
                   // prints reset lighting in: 2.35 ms.
                   context.getSource().echo(String.format("reset lighting in: %.02f ms", (end - start)/1000000.0));
                   log.info("-------------------Done: recalculating lighting----------");
               }
            } else {
                // Reached only for a name registered to this command that no branch above matches.
                context.getSource().echo("Unknown command:" + cmd);
            }
        }
    }

    /**
     * Starts recording for the command subject; any exception is logged and echoed instead of
     * escaping to the command system.
     */
    private class RecordCommand implements Command<GameSessionImpl, EntityId> {

        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            try {
                PathRecorderSystem rec = gameSystems.get(PathRecorderSystem.class);    
                rec.record(subject);
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        }
    }

    /**
     * Plays back the recording for the subject, with the same error handling.
     */
    private class PlayCommand implements Command<GameSessionImpl, EntityId> {

        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            try {
                PathRecorderSystem rec = gameSystems.get(PathRecorderSystem.class);    
                rec.play(subject);
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        }
    }

    private class StopCommand implements Command<GameSessionImpl, EntityId> {

        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            try {
                PathRecorderSystem rec = gameSystems.get(PathRecorderSystem.class);               
                // The returned long is divided by 1e9 and printed with two decimals: 1,500,000,000
                // prints 1.50.
                long duration = rec.stop(subject);     
                context.getSource().echo(String.format("%.02f", duration/1000000000.0));          
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        }
    }

    /**
     * Forwards each prompt to this player's client listener with failFast on, so a missing
     * listener throws inside the action that asked.
     */
    private class UserPrompts implements PromptProvider<Activator, EntityId> {
        private GameSessionImpl session;

        public UserPrompts( GameSessionImpl session ) {
            this.session = session;
        }

        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            session.getCallback(true).showPrompt(target, type, prompt);
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            session.getCallback(true).showOptions(target, options);
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            session.getCallback(true).showOptions(target, options, closeOption);
        }
    }


    /**
     * Gives actions a view of one avatar: position and orientation come from its BodyPosition,
     * look direction from the MovementInput facing, picking from the MBlock collision system, and
     * properties from the variable map the session assigns.
     */
    public static class ActivatorImpl implements Activator {

        private GameSessionImpl session;
        private EntityData ed;
        private EntityId entity;
        private BodyPosition bPos;
        private MBlockCollisionSystem collisionSystem;

        // We have to attach our variable map to the action env
        private Map<String, Object> vars;

        public ActivatorImpl( GameSessionImpl session, EntityId entity, GameSystemManager gameSystems ) {
            this.session = session;
            this.entity = entity;
            // The cast expects MPhysSystem's collision system to be an MBlockCollisionSystem.
            this.collisionSystem = (MBlockCollisionSystem)gameSystems.get(MPhysSystem.class, true).getCollisionSystem();
            this.ed = gameSystems.get(EntityData.class, true);
        }

        @Override
        public EntityId getId() {
            return entity;
        }

        /**
         * Cached once found; while the avatar has no BodyPosition the lookup repeats on each call.
         */
        private BodyPosition getBodyPosition() {
            if( bPos == null ) {
                bPos = getAt(BodyPosition.class);
            }
            return bPos;
        }

        @Override
        public Vec3d getEyePos() {
            // Should factor for height/body stance/etc.
            Vec3d pos = getPos();
            // Eye height is a fixed 1.5 above the body position.
            return pos.add(0,1.5,0);
        }
       
        @Override
        public Vec3d getPos() {
            return getBodyPosition().getLastLocation();
        }

        /**
         * Rotates +Z by the facing, so +Z is taken as forward; getDir does the same with the body
         * orientation.
         */
        @Override
        public Vec3d getLookDir() {
            return getLookOrientation().mult(Vec3d.UNIT_Z);
        }

        @Override
        public Vec3d getDir() {
            return getOrientation().mult(Vec3d.UNIT_Z); 
        }       
  
        @Override
        public Quatd getLookOrientation() {
            MovementInput mi = getAt(MovementInput.class);
            // Null when the avatar has no MovementInput.
            if( mi == null ) {
                return null;
            }
            return mi.getFacing();
        }

        @Override
        public Quatd getOrientation() {
            return getBodyPosition().getLastOrientation();
        }

        @Override
        public Iterator<BlockIterator.Intersection> pick() {
            // Casts from eye height along the look direction with a fixed limit of 10.
            Rayd ray = new Rayd(getEyePos(), getLookDir());
            return collisionSystem.rayIterator(ray, 10);
        }

        @Override
        public Iterator<BlockIterator.Intersection> pick( Rayd ray, double limit ) {
            return collisionSystem.rayIterator(ray, limit);
        }       

        @Override
        public <T extends EntityComponent> T getAt( Class<T> type ) {
            // Reads straight from EntityData for this entity on each call, with no caching.
            return type.cast(ed.getComponent(entity, type));
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + entity.getId() + "]";
        }
        
        /**
         * Reads the map the session constructor set from the action environment's variables.
         */
        @Override
        public Object getProperty( String name ) {
            if( log.isDebugEnabled() ) {
                log.debug("getProperty(" + name + ")");
            }
            return vars.get(name);
        }

        @Override
        public void setProperty( String name, Object newValue ) {
            if( log.isDebugEnabled() ) {
                log.debug("setProperty(" + name + ", " + newValue + ")");
            }
            vars.put(name, newValue);
        }
       
        /**
         * Opens the container on this player's client; throws if no client listener can be found.
         */
        public void openContainer( EntityId target ) {
            session.getCallback(true).openContainer(target);
        }

        public void closeContainer( EntityId target ) {
            session.getCallback(true).closeContainer(target);
        }
    }

}
