package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.event.EventType;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.sim.GameSystemManager;

import java.util.Objects;

import zenratia.es.ObjectTypeInfo;
import zenratia.net.AccountEvent;
import zenratia.net.CharacterListener;
import zenratia.net.CharacterSession;
import zenratia.shape.ShapeName;
import zenratia.sim.AppearanceSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides basic handling and management of player
 *  character public data.  Each connected client can have
 *  a CharacterSession RMI object registered.
 */
public class CharacterHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(CharacterHostedService.class);

    private static final String ATTRIBUTE_SESSION = CharacterHostedService.class.getName();

    private RmiHostedService rmiService;

    private int channel;
    private GameSystemManager systems;
    private EntityData ed;

    public CharacterHostedService( GameSystemManager systems ) {
        // The default channel is stored as given and narrowed to a byte only when the session is
        // shared.
        this( systems, -2 );
    }

    public CharacterHostedService( GameSystemManager systems, int channel ) {
        this.systems = systems;
        this.channel = channel;
        // Sessions are created on account logon, not when a connection is added.
        // startHostingOnConnection throws, so autohosting must stay off.
        setAutoHost(false);
    }

    /**
     * Returns null until the account on this connection has logged on, and again after it has
     * logged off.
     */
    protected CharacterSessionImpl getSession( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_SESSION);
    }

    /**
     *  Called during intialization when the service is first
     *  added to the ServiceManager before it has started.
     */
    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {

        rmiService = getService( RmiHostedService.class );
        if( rmiService == null ) {
            throw new RuntimeException( getClass().getSimpleName() + " requires an RMI service." );
        }

        // Must be set here, before any session exists, because character sessions read and write
        // entities through it.
        ed = systems.get(EntityData.class, true);

        // Add listeners for accounts logging in/out
        EventBus.addListener(this, new EventType[] { AccountEvent.accountLoggedOn, AccountEvent.accountLoggedOff } );
    }

    /**
     *  Cleanup hook called just before this service is removed
     *  from the ServiceManager.
     */
    @Override
    public void terminate( HostedServiceManager serviceManager ) {
        // Clean up any sessions that never stopped hosting
        super.terminate(serviceManager);

        // Remove the event listener
        EventBus.removeListener(this, new EventType[] { AccountEvent.accountLoggedOn, AccountEvent.accountLoggedOff } );
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException( "Autohosting not supported" );
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug( "stopHostingOnConnection(" + conn + ")" );
        CharacterSessionImpl session = getSession(conn);
        // Having no session is normal here: logoff and connection removal can both reach this
        // method, and only the first one finds a session.
        if( session == null ) {
            return;
        }
        session.close();
        // Clearing the attribute makes any later call for this connection a no-op.
        conn.setAttribute(ATTRIBUTE_SESSION, null);
    }

    protected void accountLoggedOn( AccountEvent event ) {
        log.info( "accountLoggedOn(" + event + ")" );

        HostedConnection conn = event.getConnection();

        CharacterSessionImpl session = new CharacterSessionImpl(conn);
        // The session is attached before anything that can throw, so stopHostingOnConnection can
        // still find and close it if initialization fails.
        conn.setAttribute( ATTRIBUTE_SESSION, session );

        // Lets share the session object
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        // The session must be shared before initialize(), because initialize() tells the client it
        // is available.
        rmi.share( (byte)channel, session, CharacterSession.class );

        // Initialize it with a callback
        session.initialize(rmi);
    }

    protected void accountLoggedOff( AccountEvent event ) {
        log.info( "accountLoggedOff(" + event + ")" );
        stopHostingOnConnection( event.getConnection() );
    }

    /**
     * One session per logged-on connection. It is shared to the client over RMI, and every
     * character operation is checked against the user captured at construction.
     */
    private class CharacterSessionImpl implements CharacterSession, CharacterListener {

        private HostedConnection conn;
        private CharacterListener callback;
        private EntityId userEntity;

        public CharacterSessionImpl( HostedConnection conn ) {
            this.conn = conn;
            // Captured once, at logon. Every ownership check and every new CreatedBy uses this
            // value.
            this.userEntity = AccountHostedService.getUserEntity(conn);
        }

        public void initialize( RmiRegistry rmi ) {

            this.callback = rmi.getRemoteObject(CharacterListener.class);
            if( callback == null ) {
                throw new RuntimeException( "Unable to locate client callback for CharacterListener" );
            }

            callback.sessionAvailable();
        }

        public void close() {
        }

        protected CharacterListener getCallback() {
            return callback;
        }

        /**
         *  Ensures the supplied character entity is owned by the
         *  user associated with this account session.
         */
        protected void checkCharacter( EntityId character ) {

            // Check that the entity belongs to this user
            CreatedBy creator = ed.getComponent(character, CreatedBy.class);
            // An entity with no creator is rejected, because its ownership cannot be shown.
            if( creator == null ) {
                // Can't validate
                throw new RuntimeException( "Invalid character:" + character );
            }
            log.info( "  owner:" + creator );
            if( !Objects.equals(userEntity, creator.getCreatorId()) ) {
                // Must be a hacking attempt
                throw new RuntimeException( "Invalid character:" + character + " for player:" + userEntity );
            }
        }

        @Override
        public EntityId createCharacter( String name, EntityComponent... components ) {
            // A new entity needs no ownership check. The fixed components below are set after the
            // client's components, so they replace any Name, CreatedBy or type the client sent.
            EntityId character = ed.createEntity();

            // These will only store if they are the right kind of thing
            ed.setComponents(character, components);

            // Now we'll add a name and set the owner
            ed.setComponents(character, new Name(name), new CreatedBy(userEntity));

            // Now just ensure they are a "PlayerCharacter"
            ed.setComponents(character, ObjectTypeInfo.create("PlayerCharacter", ed));

            // Published only after all components are set, so listeners see the complete
            // character.
            EventBus.publish(PlayerEntityEvent.playerEntityCreated, new PlayerEntityEvent(character, conn));

            return character;
        }

        @Override
        public void updateCharacter( EntityId character, EntityComponent... components ) {
            // Ownership is checked before anything is written, so a rejected call changes nothing.
            checkCharacter(character);

            // These will only store if they are the right kind of thing
            ed.setComponents(character, components);

            // Now just ensure they are a "PlayerCharacter"
            ed.setComponents(character, ObjectTypeInfo.create("PlayerCharacter", ed));
        }

        @Override
        public String getCharacterPreviewShapeId( EntityComponent... components ) {
            // Only a preview: no entity is created or changed.
            AppearanceSystem appearanceSystem = systems.get( AppearanceSystem.class, true );
            ShapeName shape = appearanceSystem.calculateBaseShape(components);
            return shape.toCompositeString();
        }

        @Override
        public void sessionAvailable() {
            // The callback is null until initialize() has run.
            getCallback().sessionAvailable();
        }
    }
}
