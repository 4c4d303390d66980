/*
 * Server side of login for each client connection: when hosting starts, an AccountSessionImpl is
 * attached to the connection and shared over RMI. The client calls knock to receive a challenge,
 * then login or createAccount; results go back through the client's AccountListener.
 * Authentication uses either an AccountManager or a single token from a supplier, depending on the
 * constructor. A successful login stores the Account on the connection, marks the session logged
 * in and publishes an EventBus event. enterWorld checks the chosen character's CreatedBy owner and
 * then hands the connection to GameSessionHostedService, while the static helpers let other server
 * code read login state from a connection.
 */
package zenratia.net.server;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.account.Account;
import com.simsilica.account.AccountManager;
import com.simsilica.account.base.DefaultAccount;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import zenratia.net.AccountEvent;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);
 
    /**
     * Connection attribute keys taken from class names: the account is stored only after a
     * successful login, and the session as soon as hosting starts.
     */
    private static final String ATTRIBUTE_ACCOUNT = Account.class.getName();
    private static final String ATTRIBUTE_SESSION = AccountHostedService.class.getName();
    
    private RmiHostedService rmiService;
    /**
     * Cast to byte when the session is shared; the three-argument constructors pass -2.
     */
    private int channel; 
    private WorldManager worldManager;
    private EntityData ed;
    private AccountManager accounts;
    /**
     * Each constructor sets either tokenSupplier or accounts and leaves the other null, which
     * decides the mode used by knock and login.
     */
    private Supplier<String> tokenSupplier;
    
    public AccountHostedService( WorldManager worldManager, EntityData ed, Supplier<String> tokenSupplier ) {
        this(worldManager, ed, tokenSupplier, -2);
    }
    
    public AccountHostedService( WorldManager worldManager, EntityData ed, Supplier<String> tokenSupplier, int channel ) {
        this.worldManager = worldManager; 
        this.ed = ed;
        this.channel = channel;
        this.tokenSupplier = tokenSupplier;
    }
    
    public AccountHostedService( WorldManager worldManager, EntityData ed, AccountManager accounts ) {
        this(worldManager, ed, accounts, -2);
    }

    public AccountHostedService( WorldManager worldManager, EntityData ed, AccountManager accounts, int channel ) {
        this.worldManager = worldManager; 
        this.ed = ed;
        this.channel = channel;
        this.accounts = accounts;
    }
    
    /**
     * Returns null until login has succeeded on this connection.
     */
    public static Account getAccount( HostedConnection conn ) {
        return (Account)conn.getAttribute(ATTRIBUTE_ACCOUNT); 
    }
    
    /**
     * Returns null with no session, but once a session exists it calls the session's
     * getUserEntity, which throws "Permission denied" until login succeeds.
     */
    public static EntityId getUserEntity( HostedConnection conn ) {
        AccountSessionImpl session = getSession(conn);
        return session == null ? null : session.getUserEntity();
    } 

    protected static AccountSessionImpl getSession( HostedConnection conn ) {
        return (AccountSessionImpl)conn.getAttribute(ATTRIBUTE_SESSION);
    } 

    /**
     * False when the connection has no session or has not logged in.
     */
    public static boolean isLoggedIn( HostedConnection conn ) {
        AccountSessionImpl session = getSession(conn);
        return session == null ? false : session.isLoggedIn();
    } 

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException(getClass().getSimpleName()
                                        + " requires an RMI service.");
        }
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
 
        AccountSessionImpl session = new AccountSessionImpl(conn);
        // The attribute is set before sharing so getSession works for every later call on this
        // connection.
        conn.setAttribute(ATTRIBUTE_SESSION, session);
         
        // Share the account session with this connection's client
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        // The client fetches this object through the AccountSession interface.
        rmi.share((byte)channel, session, AccountSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");
        AccountSessionImpl session = getSession(conn);
        if( session != null ) {
            // close publishes accountLoggedOff with the session's account, which is null if login
            // never succeeded.
            session.close();
            // Clearing the attribute makes the static helpers treat the connection as having no
            // session from now on.
            conn.setAttribute(ATTRIBUTE_SESSION, null);
        }
    }
    
    
    /**
     * Also implements AccountListener so challenge, loginStatus and accountStatus can be called
     * locally; each relays to the client's callback, and loginStatus also clears the logged-in
     * flag on failure.
     */
    private class AccountSessionImpl implements AccountSession, AccountListener {
        
        private HostedConnection conn;
        private AccountListener callback;
        private EntityId userEntity;
        /**
         * Set to true only at the end of a successful login.
         */
        private boolean loggedIn;
        /**
         * Set by knock in AccountManager mode and passed to accounts.login; it stays null if login
         * is called before knock.
         */
        private String randomSalt;
        private Account account;
         
        public AccountSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }
        
        public boolean isLoggedIn() {
            return loggedIn;
        }
        
        public void close() {
            EventBus.publish(AccountEvent.accountLoggedOff, new AccountEvent(account, conn));
        }
        
        /**
         * Fetches the client's shared AccountListener on first use and caches it; it throws if the
         * client did not share one.
         */
        protected AccountListener getCallback() {
            if( callback == null ) {
                RmiRegistry rmi = rmiService.getRmiRegistry(conn);
                callback = rmi.getRemoteObject(AccountListener.class);
                if( callback == null ) {
                    throw new RuntimeException("Unable to locate client callback for AccountListener");
                }
            }
            return callback;
        }
        
        protected void checkLoggedIn() {
            if( !loggedIn ) {
                throw new RuntimeException("Permission denied");
            }
        }

        @Override
        public void knock() {
        
            // Token mode sends a fixed salt and only the "token" credential type.
            if( tokenSupplier != null ) {
                // Single player mode... just send the token challenge
                // because we don't need the 'hashed' random code.        
                challenge("nosalt", new ArrayList<>(Arrays.asList("token")));
            } else {
                // Each knock makes a fresh random salt, replacing any earlier one.
                this.randomSalt = UUID.randomUUID().toString();
     
                challenge(randomSalt, accounts.getCredentialTypes());
            }
        }

        @Override
        public void login( String userId, Map<String, Object> credentials ) {
            log.info("login(" + userId + ", " + (credentials == null ? null : credentials.keySet()) + ")");
            // Missing or empty credentials are rejected before either mode is tried.
            if( credentials == null || credentials.isEmpty() ) {
                loginStatus(false, "No user credentials supplied");
                return;
            }
            
            if( accounts != null ) {
                try {
                    // Any exception from the manager becomes a generic failure status; the details
                    // go only to the server log.
                    account = accounts.login(userId, randomSalt, credentials);
                } catch( Exception e ) {
                    log.error("Login failed for:" + userId + " credentialss:" + credentials.keySet(), e);
                    loginStatus(false, "Authentication failed.");
                    return;
                }
            } else if( tokenSupplier != null ) {
            
                // Check against the one single token
                String token = (String)credentials.get("token");
                if( token == null ) {            
                    loginStatus(false, "Token login required and no token supplied.");
                    return;
                }

                // Compares with the supplier's current value on every login, and Objects.equals
                // also handles a null supplied token.
                if( !Objects.equals(token, tokenSupplier.get()) ) {
                    loginStatus(false, "Invalid user or credentials");
                    return;
                }
                // Token mode builds a new in-memory account on each login, with a single
                // permission.
                account = new DefaultAccount("singlePlayer@" + userId, userId, new HashMap<String,Object>());
                account.setProperty("permissions", new ArrayList<>(List.of("singlePlayer")));
                
            } else {
                loginStatus(false, "No authentication mechanism configured");
                return;
            }

            // Find or create the entity in the entity data
            userEntity = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class);
            // Users are matched by a Name component equal to userId; the first login for a name
            // creates the entity.
            if( userEntity == null ) {
            
                userEntity = createUserEntity(userId); 
            }
            
            log.info("Logged in userId:" + userId + "  entity:" + userEntity);

            // Lets code holding only the Account find the user entity.
            account.setProperty("userEntity", userEntity);

            conn.setAttribute(ATTRIBUTE_ACCOUNT, account);

            // Set only after the entity and account are in place, so a failure above leaves the
            // session logged out.
            loggedIn = true;

            // Broadcast that a user has logged in.
            EventBus.publish(AccountEvent.accountLoggedOn, new AccountEvent(account, conn));

            // Success is reported with a null message.
            loginStatus(true, null);
        }

        @Override
        public void createAccount( String userId, Map<String, Object> credentials ) {
            log.info("createAccount(" + userId + ", " + (credentials == null ? null : credentials.keySet()) + ")");
            // Credentials are copied into a new map; null credentials make putAll throw, which is
            // reported through accountStatus like any other failure.
            Map<String, Object> info = new HashMap<>();
            
            try {
                info.putAll(credentials);

                // Creating an account does not log in; loggedIn stays unchanged, so the client
                // still has to call login.
                Account acct = accounts.createAccount(userId, info);
           
                // Add an entity if one doesn't already exist
                EntityId user = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class);
                if( user == null ) {
                    user = createUserEntity(userId);
                }
                
                EventBus.publish(AccountEvent.accountCreated, new AccountEvent(acct, conn));
                accountStatus(true, null);
                
            } catch( Exception e ) {
                log.error("Failed to create account for:" + userId + " info:" + info.keySet(), e);
                accountStatus(false, "Account creation failed:" + e.getMessage());
            }
        }
        
        /**
         * Checks again by name before creating, so an existing entity is reused and a warning is
         * logged instead.
         */
        protected EntityId createUserEntity( String userId ) {
        
            // Double check...
            EntityId user = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class);
            if( user != null ) {
                log.warn("userID:" + userId + "  seems to already have an entity:" + user);
            } else {
                user = ed.createEntity();
                ed.setComponents(user, new Name(userId));
            }                                    
            return user;
        }

        @Override
        public EntityId getUserEntity() {
            checkLoggedIn();
            return userEntity;
        }

        /**
         * A character is accepted only if it has a CreatedBy component whose creator is this
         * session's user entity; otherwise it throws.
         */
        protected void checkCharacter( EntityId character ) {
            CreatedBy creator = ed.getComponent(character, CreatedBy.class);
            if( creator == null ) {
                throw new RuntimeException("Invalid character:" + character);
            }
            log.info("  owner:" + creator);            
            if( !Objects.equals(userEntity, creator.getCreatorId()) ) {
                throw new RuntimeException("Invalid character:" + character 
                                            + " for player:" + userEntity);
            }
        }

        @Override
        public void enterWorld( EntityId character ) {
            checkLoggedIn();
            log.info("enterWorld(" + character + ")");
            checkCharacter(character);
             
            // Now see if we can get the world started
            try {
                // If starting the game session fails, stopHostingOnConnection is called on the
                // same service and the exception is rethrown to the client.
                GameSessionHostedService gameSession 
                        = getService(GameSessionHostedService.class);
                gameSession.startHostingOnConnection(conn, character);
            } catch( RuntimeException e ) {
                getService(GameSessionHostedService.class).stopHostingOnConnection(conn);
                throw e;
            }
        }

        @Override
        public EntityId getWorldEntity() {
            // No login check here, unlike getUserEntity and enterWorld.
            return worldManager.getWorldEntity();
        }

        @Override
        public void challenge( String randomSalt, List<String> caps ) {        
            getCallback().challenge( randomSalt, caps );
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            // The logged in state is only ever granted by login() itself
            if( !loggedIn ) {
                this.loggedIn = false;
            }
            // The status is always relayed to the client, both for success and for failure.
            getCallback().loginStatus(loggedIn, message);
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            getCallback().accountStatus(success, message);
        }        
    }
}
