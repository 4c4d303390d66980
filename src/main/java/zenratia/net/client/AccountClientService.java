/*
 * Client-side account session that forwards each AccountSession call to a remote object looked up
 * through the RMI client service, and relays the server's account callbacks to local listeners.
 * onInitialize must run first, because it stores the RMI service that getDelegate depends on and
 * shares the inner callback on the channel so the server can reach it. start then sends knock to
 * the server. The user and world entities are fetched once and cached, and login clears both so
 * the next read asks the server again. Listeners live in a copy-on-write list, so callbacks can
 * iterate while others add or remove.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.DefaultAccountListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Client-side service that provides the AccountSession
 *  through RMI and passes the server's account callbacks
 *  on to locally registered listeners.
 */
public class AccountClientService extends AbstractClientService implements AccountSession {

    static Logger log = LoggerFactory.getLogger(AccountClientService.class);

    private RmiClientService rmiService;
    /**
     * Channel the callback is shared on; the default of -2 stays -2 when narrowed to a byte in
     * onInitialize.
     */
    private int channel;
    private AccountSession delegate;

    /**
     * Caches of remote results where null means not yet fetched, so a null reply from the server
     * is asked for again on the next read.
     */
    private EntityId userEntity;
    private EntityId worldEntity;

    private AccountSessionCallback sessionCallback = new AccountSessionCallback();
    private List<AccountListener> listeners = new CopyOnWriteArrayList<>();

    public AccountClientService() {
        this(-2);
    }

    public AccountClientService( int channel ) {
        this.channel = channel;
    }

    /**
     * Only warns, with a Throwable so the log shows the calling stack, when a remote query runs on
     * the thread named jME3 Main; the call still goes ahead.
     */
    protected void threadCheck() {
        if( "jME3 Main".equals(Thread.currentThread().getName()) ) {
            log.warn("long-style query, cache miss on render thread", new Throwable("stack-trace"));
        }
    }


    /**
     *  Tells the session that we're ready to login.
     */
    @Override
    public void knock() {
        getDelegate().knock();
    }

    /**
     *  Attempts to log in.  Clears the cached user and world
     *  entities first.
     */
    @Override
    public void login( String userId, Map<String, Object> credentials ) {
        // Cleared before the request so entities from an earlier login are not returned for the
        // new user.
        userEntity = null;
        worldEntity = null;
        getDelegate().login(userId, credentials);
    }

    /**
     *  Attempts to create a new account.
     */
    @Override
    public void createAccount( String userId, Map<String, Object> credentials ) {
        getDelegate().createAccount(userId, credentials);
    }

    public void createAccount( String userId, Map<String, Object> credentials, BiConsumer<Boolean,String> callback ) {
        // One-shot listener that removes itself after the first account status
        listeners.add( new DefaultAccountListener() {
                @Override
                public void accountStatus( boolean success, String message ) {
                    callback.accept(success, message);
                    listeners.remove(this);
                }
            });
        createAccount(userId, credentials);
    }

    @Override
    public EntityId getUserEntity() {
        if( userEntity == null ) {
            threadCheck();
            this.userEntity = getDelegate().getUserEntity();
        }
        return userEntity;
    }

    @Override
    public void enterWorld( EntityId character ) {
        // Always asks the server, since enterWorld has no cache, and the cached world entity is
        // not cleared here.
        threadCheck();
        getDelegate().enterWorld(character);
    }

    @Override
    public EntityId getWorldEntity() {
        if( worldEntity == null ) {
            threadCheck();
            this.worldEntity = getDelegate().getWorldEntity();
        }
        return worldEntity;
    }

    public void addAccountListener( AccountListener l ) {
        listeners.add(l);
    }

    public void removeAccountListener( AccountListener l ) {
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
        // Exposes sessionCallback as an AccountListener, so the server's callbacks on this channel
        // land in the inner class below.
        rmiService.share( (byte)channel, sessionCallback, AccountListener.class );
    }

    @Override
    public void start() {
        log.debug( "start()" );
        super.start();

        // Tells the server the client is ready to log in as soon as the service starts, which
        // needs onInitialize to have run.
        getDelegate().knock();
    }

    private AccountSession getDelegate() {
        // Looked up on first use and then reused. Calling this before onInitialize fails with a
        // NullPointerException because rmiService is still unset, and a missing remote session
        // throws.
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject( AccountSession.class );
            log.debug( "delegate:" + delegate );
            if( delegate == null ) {
                throw new RuntimeException( "No account session found" );
            }
        }
        return delegate;
    }

    private class AccountSessionCallback implements AccountListener {

        @Override
        public void challenge( String randomSalt, List<String> caps ) {
            if( log.isTraceEnabled() ) {
                log.trace( "challenge(" + caps + ")" );
            }

            // Each dispatch sees the listener list as it was when the loop began.
            for( AccountListener l : listeners ) {
                l.challenge(randomSalt, caps);
            }
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            if( log.isTraceEnabled() ) {
                log.trace( "loginStatus(" + loggedIn + ", " + message + ")" );
            }
            for( AccountListener l : listeners ) {
                l.loginStatus(loggedIn, message);
            }
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            if( log.isTraceEnabled() ) {
                log.trace( "accountStatus(" + success + ", " + message + ")" );
            }
            for( AccountListener l : listeners ) {
                l.accountStatus(success, message);
            }
        }
    }
}
