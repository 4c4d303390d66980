/*
 * Client-side session for the per-object cell data of destructible entities. It fetches an
 * object's cell bytes from a remote DestructibleSession through RMI, parses them into a CellArray,
 * and keeps the results in a weak-valued cache keyed by entity id. A missing object is stored as a
 * shared empty marker because the cache cannot hold null, and getObjectCellArray turns it back
 * into null. The server's cell-change callbacks arrive through an inner listener shared on the
 * channel and are passed on as DestructibleListener calls. onInitialize must run before any remote
 * fetch.
 */
package zenratia.net.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.net.DestructibleSession;
import zenratia.net.DestructibleSessionListener;
import zenratia.sim.DestructibleListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DestructibleSessionClientService extends AbstractClientService implements DestructibleSession {

    static Logger log = LoggerFactory.getLogger(DestructibleSessionClientService.class);

    // Cached in place of a missing cell array since the cache can't hold null
    private static final CellArray NULL_MARKER = new CellArray(0);

    private RmiClientService rmiService;
    /**
     * Narrowed from the constructor's int, so a value like 130 becomes -126.
     */
    private byte channel;
    private DestructibleSession delegate;

    private LoadingCache<EntityId, CellArray> cellArrayCache;

    private DestructibleSessionCallback sessionCallback = new DestructibleSessionCallback();
    private List<DestructibleListener> listeners = new CopyOnWriteArrayList<>();

    public DestructibleSessionClientService( int channel ) {
        this.channel = (byte)channel;

        // Weak values let a loaded cell array be collected once no caller holds it, and it is
        // fetched again after that. The missing-object marker is held statically, so
        // getObjectCellArray drops it itself.
        this.cellArrayCache = CacheBuilder.newBuilder().weakValues().build(new CacheLoader<EntityId, CellArray>() {
                        @Override
                        public CellArray load( EntityId key ) {
                            threadCheck();
                            byte[] bytes = getObjectCellBytes(key);
                            return bytes == null ? NULL_MARKER : CellArrayProtocol.fromBytes(bytes);
                        }
                    });
    }

    /**
     * Logs at error level rather than warn, as the other client services here do, with a Throwable
     * for the stack; the call still proceeds.
     */
    protected void threadCheck() {
        if( "jME3 Main".equals(Thread.currentThread().getName()) ) {
            log.error("long-style query, cache miss on render thread", new Throwable("stack-trace"));
        }
    }

    private DestructibleSession getDelegate() {
        // Resolved on first use and reused, and this throws when no remote DestructibleSession is
        // registered.
        if( delegate == null ) {
            this.delegate = rmiService.getRemoteObject( DestructibleSession.class);
            log.info( "delegate:" + delegate );
            if( delegate == null ) {
                throw new RuntimeException( "No DestructibleSession found" );
            }
        }
        return delegate;
    }

    public void addDestructibleListener( DestructibleListener l ) {
        listeners.add(l);
    }

    public void removeDestructibleListener( DestructibleListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info( "onInitialize(" + s + ")" );
        rmiService = getService( RmiClientService.class );
        if( rmiService == null ) {
            throw new RuntimeException( "RMI service required" );
        }
        // Shared under DestructibleSessionListener, which the inner class implements, while local
        // listeners use the separate DestructibleListener type.
        rmiService.share( channel, sessionCallback, DestructibleSessionListener.class );
    }

    @Override
    public void start() {
        log.info( "start()" );
        super.start();
    }

    @Override
    public byte[] getObjectCellBytes( EntityId objectId ) {
        threadCheck();
        // A null reply means the object has no cells, and the cache loader maps it to the marker.
        return getDelegate().getObjectCellBytes(objectId);
    }

    @Override
    public CellArray getObjectCellArray( EntityId objectId ) {
        CellArray result = cellArrayCache.getUnchecked(objectId);
        // Compared by reference to turn the cached marker back into null for callers. The marker
        // is not kept, so an object that gets its cells later is fetched again.
        if( result == NULL_MARKER ) {
            cellArrayCache.invalidate(objectId);
        }
        return result == NULL_MARKER ? null : result;
    }

    private class DestructibleSessionCallback implements DestructibleSessionListener {

        @Override
        public void objectCellChanged( EntityId entityId, int x, int y, int z, int value ) {
            log.info("objectCellChanged(" + entityId + ", " + x + ", " + y + ", " + z + ", " + value + ")");
            // Translates the server call into cellChanged on each listener, iterating a snapshot
            // of the list.
            for( DestructibleListener l : listeners ) {
                l.cellChanged(entityId, x, y, z, value);
            }
        }
    }
}
