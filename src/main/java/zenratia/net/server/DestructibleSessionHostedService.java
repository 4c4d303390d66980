/*
 * Hosts a per-connection RMI session that lets a client fetch the cell data of destructible
 * objects and receive their block changes. A session is created only when a player entity joins,
 * shared with the client on the configured channel, and wired to the client's
 * DestructibleSessionListener. It then registers with the DestructibleObjectSystem, which calls
 * cellChanged; each call is forwarded to the client. When the player entity leaves or the service
 * terminates, stopHostingOnConnection closes the session, unsubscribing it from the system, and
 * detaches it from the connection.
 */
package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.es.EntityId;
import com.simsilica.event.EventBus;
import com.simsilica.event.EventType;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.io.CellArrayProtocol;
import com.simsilica.sim.GameSystemManager;

import java.util.Locale;

import zenratia.net.DestructibleSession;
import zenratia.net.DestructibleSessionListener;
import zenratia.sim.DestructibleListener;
import zenratia.sim.DestructibleObjectSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Allows clients to connect to DestructibleObjects to get
 *  notifications of block changes and get block data.
 */
public class DestructibleSessionHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(DestructibleSessionHostedService.class);

    /**
     * The session is stored on the connection under this key; getSession reads it back with the
     * same key.
     */
    private static final String ATTRIBUTE_SESSION = DestructibleSession.class.getName();

    private GameSystemManager gameSystems;
    private RmiHostedService rmiService;
    /**
     * The int channel is narrowed to a byte, so a value like 200 becomes -56.
     */
    private byte channel;

    public DestructibleSessionHostedService( GameSystemManager gameSystems, int channel ) {
        this.gameSystems = gameSystems;
        this.channel = (byte)channel;
        // Sessions are created only from playerEntityJoining, never when a connection is first
        // hosted.
        setAutoHost(false);
    }

    protected DestructibleSessionImpl getSession( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_SESSION);
    }

    /**
     *  Called during intialization when the service is first
     *  added to the ServiceManager before it has started.
     */
    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {

        rmiService = getService( RmiHostedService.class );
        // Initialization fails early because playerEntityJoining needs this service's registry for
        // every connection.
        if( rmiService == null ) {
            throw new RuntimeException( "DestructibleSessionHostedService requires an RMI service." );
        }

        // Add listeners for player entities joining/leaving
        EventBus.addListener(this, new EventType[] {
                             PlayerEntityEvent.playerEntityJoining,
                             PlayerEntityEvent.playerEntityLeft } );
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
        EventBus.removeListener(this, new EventType[] {
                                PlayerEntityEvent.playerEntityJoining,
                                PlayerEntityEvent.playerEntityLeft } );
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        // With auto-hosting off, sessions come only from playerEntityJoining, so this path is
        // rejected.
        throw new UnsupportedOperationException( "Autohosting not supported" );
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug( "stopHostingOnConnection(" + conn + ")" );
        DestructibleSessionImpl session = getSession(conn);
        // There is no session if no player entity ever joined on this connection or it was already
        // stopped, so a repeated leave event or termination cleanup does nothing.
        if( session == null ) {
            return;
        }
        session.close();
        // The attribute is cleared after close so a later call finds no session and returns early.
        conn.setAttribute(ATTRIBUTE_SESSION, null);
    }

    protected void playerEntityJoining( PlayerEntityEvent event ) {
        log.info( "playerEntityJoining(" + event + ")" );

        HostedConnection conn = event.getConnection();

        DestructibleSessionImpl session = new DestructibleSessionImpl(conn);
        // The session is attached before sharing, so stopHostingOnConnection can find it even if a
        // later step throws.
        conn.setAttribute( ATTRIBUTE_SESSION, session );

        // Lets share the session object
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        rmi.share( channel, session, DestructibleSession.class );

        // Find the client callback for data notification
        DestructibleSessionListener listener = rmi.getRemoteObject(DestructibleSessionListener.class);

        // Throwing here leaves the session shared and attached, but not yet subscribed to block
        // changes.
        if( listener == null ) {
            throw new RuntimeException( "Unable to locate client callback for DestructibleSessionListener" );
        }

        // The listener must be set before the subscription below, because cellChanged forwards
        // through it and would otherwise dereference null.
        session.listener = listener;

        // Now we can start listening to any block changes to the
        // destructibles
        DestructibleObjectSystem destructibles
                = gameSystems.get(DestructibleObjectSystem.class, true);

        // From here, each cell change the system reports reaches this client until close removes
        // the session.
        destructibles.addListener(session);

        // We don't need to add dataAvailable() to the session because
        // there is no initial data.
    }

    protected void playerEntityLeft( PlayerEntityEvent event ) {
        log.info( "playerEntityLeft(" + event + ")" );
        // Leaving uses the same teardown that termination applies to leftover sessions.
        stopHostingOnConnection( event.getConnection() );
    }

    private class DestructibleSessionImpl implements DestructibleSession, DestructibleListener {

        private HostedConnection conn;
        private Locale locale;
        private DestructibleSessionListener listener;

        public DestructibleSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        public void close() {
            log.info( "close():" + this );
            gameSystems.get(DestructibleObjectSystem.class, true).removeListener(this);
        }

        @Override
        public void cellChanged( EntityId objectId, int x, int y, int z, int value ) {
            // The object id, coordinates and value are passed to the client unchanged.
            listener.objectCellChanged(objectId, x, y, z, value);
        }

        @Override
        public byte[] getObjectCellBytes( EntityId objectId ) {
            CellArray array = getObjectCellArray(objectId);
            // If the system holds no cells for the object, the client receives null instead of an
            // encoded array.
            return array == null ? null : CellArrayProtocol.toBytes(array);
        }

        @Override
        public CellArray getObjectCellArray( EntityId objectId ) {
            DestructibleObjectSystem destructibles
                    = gameSystems.get(DestructibleObjectSystem.class, true);

            // The system is looked up on each call rather than kept in a field.
            return destructibles.getDestructibleCells(objectId);
        }
    }
}
