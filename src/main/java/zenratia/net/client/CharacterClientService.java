/*
 * Client-side character session that forwards character creation, updates and preview-shape
 * queries to a remote CharacterSession found through RMI, and passes the server's sessionAvailable
 * callback to local listeners. onInitialize must run before any forwarding call, since it stores
 * the RMI service that getDelegate uses and shares the inner callback on the channel. Unlike the
 * account service, start sends nothing to the server.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.net.CharacterListener;
import zenratia.net.CharacterSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Client-side service that provides the CharacterSession
 *  through RMI and passes the server's character callbacks
 *  on to locally registered listeners.
 */
public class CharacterClientService extends AbstractClientService implements CharacterSession {

    static Logger log = LoggerFactory.getLogger(CharacterClientService.class);

    private RmiClientService rmiService;
    /**
     * Narrowed to a byte when shared, so the default -2 stays -2.
     */
    private int channel;
    private CharacterSession delegate;

    private EntityId userEntity;
    private EntityId worldEntity;

    private CharacterSessionCallback sessionCallback = new CharacterSessionCallback();
    private List<CharacterListener> listeners = new CopyOnWriteArrayList<>();

    public CharacterClientService() {
        this(-2);
    }

    public CharacterClientService( int channel ) {
        this.channel = channel;
    }

    /**
     * The body is empty, so the calls below have no effect unless a subclass overrides this.
     */
    protected void threadCheck() {
    }

    @Override
    public EntityId createCharacter( String name, EntityComponent... components ) {
        threadCheck();
        return getDelegate().createCharacter(name, components);
    }

    @Override
    public void updateCharacter( EntityId character, EntityComponent... components ) {
        // Unlike the other forwarding calls, this one does not go through threadCheck.
        getDelegate().updateCharacter(character, components);
    }

    @Override
    public String getCharacterPreviewShapeId( EntityComponent... components ) {
        threadCheck();
        return getDelegate().getCharacterPreviewShapeId(components);
    }

    public void addCharacterListener( CharacterListener l ) {
        listeners.add(l);
    }

    public void removeCharacterListener( CharacterListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.debug( "onInitialize(" + s + ")" );
        rmiService = getService( RmiClientService.class );
        if( rmiService == null ) {
            throw new RuntimeException( "ChatClientService requires RMI service" );
        }

        log.debug("Sharing session callback.");
        // Exposes sessionCallback as a CharacterListener on this channel, so server callbacks
        // reach the inner class below.
        rmiService.share( (byte)channel, sessionCallback, CharacterListener.class );
    }

    @Override
    public void start() {
        log.debug( "start()" );
        super.start();
    }

    private CharacterSession getDelegate() {
        // Resolved on first use and then reused; this throws when no remote CharacterSession is
        // registered, and fails before onInitialize because rmiService is unset.
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject( CharacterSession.class );
            log.debug( "delegate:" + delegate );
            if( delegate == null ) {
                throw new RuntimeException( "No character session found" );
            }
        }
        return delegate;
    }

    private class CharacterSessionCallback implements CharacterListener {

        @Override
        public void sessionAvailable() {
            if( log.isTraceEnabled() ) {
                log.trace( "placeholder()" );
            }

            // Loops over a snapshot, so listeners added or removed during dispatch take effect
            // from the next callback.
            for( CharacterListener l : listeners ) {
                l.sessionAvailable();
            }
        }
    }
}
