/*
 * Client side of the game session: each GameSession call is forwarded to a remote GameSession
 * looked up over RMI, and a local callback object is shared back so that server pushes reach every
 * registered GameSessionListener. Name-based command and action calls first turn the name into an
 * id through the entity data's string index. Cell arrays arrive as bytes, are decoded, and are
 * kept in a weak-valued cache. onInitialize must run first, since it sets the RMI service and
 * string index that most methods rely on. threadCheck only logs a warning when a blocking server
 * query runs on the thread named "jME3 Main".
 */
package zenratia.net.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.es.StringIndex;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.es.MovementInput;
import zenratia.net.AssemblyBlueprintData;
import zenratia.net.BlueprintData;
import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Exposes the game session RMI interface for interacting
 *  with the game simulation.
 */
public class GameSessionClientService extends AbstractClientService implements GameSession {

    static Logger log = LoggerFactory.getLogger(GameSessionClientService.class);
    
    /**
     * Set in onInitialize; getDelegate dereferences it, so no remote call can work before
     * initialization.
     */
    private RmiClientService rmiService;
    /**
     * Looked up lazily by getDelegate and then reused for every forwarded call.
     */
    private GameSession delegate;
    
    /**
     * Shared with the server in onInitialize under the GameSessionListener interface, so server
     * calls land here and are fanned out to the listeners list.
     */
    private GameSessionCallback sessionCallback = new GameSessionCallback();
    
    /**
     * Copy-on-write so the callback can iterate while listeners are added or removed from another
     * thread; each loop sees the list as it was when the loop began.
     */
    private List<GameSessionListener> listeners = new CopyOnWriteArrayList<GameSessionListener>(); 
    
    /**
     * Name-to-id index from the entity data, filled in onInitialize; the String overloads of
     * executeCommand, runAction and runActionIfExists depend on it.
     */
    private StringIndex strings;

    /**
     * Weak values keep an entry only while something else still holds the CellArray; once it is
     * collected, the next getCellArray for that id loads and decodes it again from the server via
     * key.getId().
     */
    private LoadingCache<CellArrayId,CellArray> cellArrayCache = CacheBuilder.newBuilder().weakValues().build(new CacheLoader<CellArrayId,CellArray>() {
        @Override
        public CellArray load( CellArrayId key ) {
            threadCheck();
            byte[] bytes = getCellArrayBytes(key.getId());
            return CellArrayProtocol.fromBytes(bytes);
        }
    });
    
    
    private volatile EntityId avatar;
    
    /**
     * Only logs, and the call still goes ahead; the Throwable is there so the log carries the
     * caller's stack trace.
     */
    protected void threadCheck() {
        if( "jME3 Main".equals(Thread.currentThread().getName()) ) {
            // Yes, we are getting SOMETHING from the server on the render thread.
            // This is a big no-no! Nothing should be performed which blocks
            // on the render thread.
            log.warn( "long-style query, cache miss on render thread", new Throwable("stack-trace") );
        }    
    }
    
    @Override
    public EntityId getCharacter() {
        // Unlike getAvatar, this result is not cached, so every call is a server query.
        threadCheck();
        return getDelegate().getCharacter();
    }

    @Override
    public EntityId getAvatar() {
        // The avatar is fetched once and then reused; the server's setAvatar callback also
        // overwrites it, and the field is volatile so that write is seen by other threads.
        if( avatar == null ) {
            threadCheck();
            avatar = getDelegate().getAvatar();
        }
        return avatar;
    }
    
    @Override
    public void setMovementInput( MovementInput input ) {
        getDelegate().setMovementInput(input);
    }
    
    @Override
    public void executeShell( String cmd ) {
        getDelegate().executeShell(cmd);
    }

    @Override
    public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
        getDelegate().executeCommand(cmdId, subject, parms);
    }
 
    @Override
    public void executeCommand( String cmd, EntityId subject, Object... parms ) {
        // A negative id means the name is not in the index, so the call fails on the client with
        // IllegalArgumentException before anything is sent.
        int id = strings.getStringId(cmd, false);
        if( id < 0 ) {
            throw new IllegalArgumentException("No command defined:" + cmd);
        }
 
        executeCommand(id, subject, parms);
    }
   
    @Override
    public void runAction( EntityId target, int actionId, Object... parms ) {
        getDelegate().runAction(target, actionId, parms);
    }
    
    @Override
    public void runAction( EntityId target, String actionName, Object... parms ) {
        // Same name lookup as executeCommand; an unknown action name throws instead of reaching
        // the server.
        int id = strings.getStringId(actionName, false);
        if( id < 0 ) {
            throw new IllegalArgumentException("No action ID defined for:" + actionName);
        }
        runAction(target, id, parms);
    }

    @Override
    public void runActionIfExists( EntityId target, int actionId, Object... parms ) {
        getDelegate().runActionIfExists(target, actionId, parms);
    }
    
    @Override
    public void runActionIfExists( EntityId target, String actionName, Object... parms ) {
        // Unknown names throw here, even though the id overload is the "if exists" variant.
        int id = strings.getStringId(actionName, false);
        if( id < 0 ) {
            throw new IllegalArgumentException("No action ID defined for:" + actionName);
        }
        runActionIfExists(target, id, parms);
    }

    @Override
    public byte[] getCellArrayBytes( long id ) {
        threadCheck();
        return getDelegate().getCellArrayBytes(id);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {       
        // A cache hit returns without contacting the server; a miss runs the loader, and
        // getUnchecked rethrows loader failures as unchecked exceptions.
        return cellArrayCache.getUnchecked(id);
    }

    @Override
    public void saveBlueprintData( BlueprintData data, byte[] cellArray ) {
        getDelegate().saveBlueprintData(data, cellArray);
    }

    @Override
    public void saveBlueprintData( BlueprintData bpData ) {
        // Serializes the blueprint's cell array with CellArrayProtocol, then reuses the byte-array
        // overload.
        byte[] bytes = CellArrayProtocol.toBytes(bpData.array);
        saveBlueprintData(bpData, bytes);
    }
    
    @Override
    public void saveAssemblyBlueprintData( AssemblyBlueprintData data, byte[] subassemblyBytes ) {
        getDelegate().saveAssemblyBlueprintData(data, subassemblyBytes);
    }

    @Override
    public void saveAssemblyBlueprintData( AssemblyBlueprintData bpData ) {
        // Same pattern as saveBlueprintData, but the subassembly is encoded with
        // SubassemblyProtocol.
        byte[] bytes = SubassemblyProtocol.toBytes(bpData.subassembly);
        saveAssemblyBlueprintData(bpData, bytes);
    }

    @Override
    public void saveClothingData( ClothingData cData, byte[] cellArray ) {
        getDelegate().saveClothingData(cData, cellArray);
    }

    @Override
    public void saveClothingData( ClothingData cData )  {
        // Clothing uses the same cell array encoding as blueprints.
        byte[] bytes = CellArrayProtocol.toBytes(cData.array);
        saveClothingData(cData, bytes);
    }
    
    private GameSession getDelegate() {
        // If the remote object is not available yet, this throws and delegate stays null, so the
        // next call tries the lookup again.
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(GameSession.class);
            log.debug("delegate:" + delegate);
            if( delegate == null ) {
                throw new RuntimeException("No game session found");
            }
        }
        return delegate;
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }
    
    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info("onInitialize(" + s + ")");
        // getService returns null when no RMI client service is registered, which is treated as a
        // fatal setup error.
        rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("GameSessionClientService requires RMI service");
        }
        
        log.info("Sharing session callback.");
        // Sharing the callback lets the server obtain a GameSessionListener for this client and
        // push avatar, console, prompt and container events.
        rmiService.share(sessionCallback, GameSessionListener.class);
        
        // Requires an EntityDataClientService in the same service manager.
        this.strings = getService(EntityDataClientService.class).getEntityData().getStrings();
    }

    @Override
    public void start() {
        log.debug("start()");
        super.start();        
    }

    /**
     * Receives server pushes and relays each one unchanged to every registered listener, in list
     * order.
     */
    private class GameSessionCallback implements GameSessionListener {

        @Override
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
            // The field is updated before listeners run, so a listener that calls getAvatar gets
            // the new value without a server query.
            GameSessionClientService.this.avatar = avatar;
            for( GameSessionListener l : listeners ) {
                l.setAvatar(avatar);
            }
        }

        @Override
        public void newConsoleMessage( String msg ) {
            for( GameSessionListener l : listeners ) {
                l.newConsoleMessage(msg);
            }
        }

        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            for( GameSessionListener l : listeners ) {
                l.showPrompt(target, type, prompt);
            }
        }

        @Override
        public final void showOptions( EntityId target, List<Option<EntityId>> options ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options);
            }
        }

        @Override
        public final void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options, closeOption);
            }
        }

        @Override
        public void openContainer( EntityId container ) {
            log.info("openContainer(" + container + ")");
            for( GameSessionListener l : listeners ) {
                l.openContainer(container);
            }
        }

        @Override
        public void closeContainer( EntityId container ) {
            log.info("closeContainer(" + container + ")");
            for( GameSessionListener l : listeners ) {
                l.closeContainer(container);
            }
        }
    }
}
