/*
 * Client-side data session that fetches game data from a remote DataSession through RMI, parses it
 * into local objects, and delivers multi-part data requests back to callbacks. Cell arrays and
 * subassemblies go through weak-valued caches whose loaders fetch the bytes remotely and parse
 * them, so a value is fetched again once no caller holds it. Each DataRequest gets a
 * RequestTracker keyed by a client-chosen id. The server sends parts through the shared callback,
 * which routes each to its tracker until the last part is assembled and passed to the request's
 * callback. onInitialize must run before any remote call, and start before requestData, since
 * start loads the string index.
 */
package zenratia.net.client;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.StringIndex;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.io.SerializationUtils;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataRequest;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;
import zenratia.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSessionClientService extends AbstractClientService implements DataSession {

    static Logger log = LoggerFactory.getLogger(DataSessionClientService.class);

    private RmiClientService rmiService;
    /**
     * Narrowed from the constructor's int, so a value like 130 becomes -126.
     */
    private byte channel;
    private DataSession delegate;

    private StringIndex strings;

    private LoadingCache<CellArrayId, CellArray> cellArrayCache;
    private LoadingCache<SubassemblyId, Subassembly> subassemblyCache;

    private DataSessionCallback sessionCallback = new DataSessionCallback();
    private List<DataSessionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Starts at zero and is incremented before use, so the first request id is 1.
     */
    private AtomicLong nextRequestId = new AtomicLong();
    /**
     * Holds requests still awaiting parts; an entry is removed when its tracker closes, whether
     * with a result or with null.
     */
    private Map<Long, RequestTracker<?>> requestTrackers = new ConcurrentHashMap<>();

    public DataSessionClientService( int channel ) {
        this.channel = (byte)channel;

        // getUnchecked runs this loader on a miss, so the remote fetch happens on the caller's
        // thread and is flagged if that thread is jME3 Main.
        this.cellArrayCache = CacheBuilder.newBuilder().weakValues().build(new CacheLoader<CellArrayId, CellArray>() {
                @Override
                public CellArray load( CellArrayId key ) {
                    threadCheck();
                    byte[] bytes = getCellArrayBytes(key.getId());
                    return CellArrayProtocol.fromBytes(bytes);
                }
            });
        this.subassemblyCache = CacheBuilder.newBuilder().weakValues().build(new CacheLoader<SubassemblyId, Subassembly>() {
                @Override
                public Subassembly load( SubassemblyId key ) {
                    threadCheck();
                    byte[] bytes = getSubassemblyBytes(key.getId());
                    return SubassemblyProtocol.fromBytes(bytes);
                }
            });
    }

    /**
     * Only logs a warning with the calling stack; the remote call still proceeds.
     */
    protected void threadCheck() {
        if( "jME3 Main".equals(Thread.currentThread().getName()) ) {
            log.warn("long-style query, cache miss on render thread", new Throwable("stack-trace"));
        }
    }

    private DataSession getDelegate() {
        // Resolved on first use and reused, and this throws when no remote DataSession is
        // registered.
        if( delegate == null ) {
            this.delegate = rmiService.getRemoteObject( DataSession.class);
            log.info( "delegate:" + delegate );
            if( delegate == null ) {
                throw new RuntimeException( "No DataSession found" );
            }
        }
        return delegate;
    }

    public void addDataSessionListener( DataSessionListener l ) {
        listeners.add(l);
    }

    public void removeDataSessionListener( DataSessionListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info( "onInitialize(" + s + ")" );
        rmiService = getService( RmiClientService.class );
        if( rmiService == null ) {
            throw new RuntimeException( "RMI service required" );
        }
        // Shares the callback so the server can push dataAvailable and dataReceived on this
        // channel.
        rmiService.share( channel, sessionCallback, DataSessionListener.class );
    }

    @Override
    public void start() {
        log.info( "start()" );
        super.start();

        // Make sure we can resolve the string IDs
        EntityDataClientService entityService = getService(EntityDataClientService.class);
        // requestData reads this index, so calling it before start fails with a
        // NullPointerException.
        strings = entityService.getEntityData().getStrings();
    }

    @Override
    public FabricTypeData getFabricTypeData() {
        // Each call fetches fresh bytes from the server, because the parsed fabric data is not
        // cached here.
        byte[] bytes = getFabricTypeDataBytes();
        return FabricTypeData.fromBytes(bytes);
    }

    @Override
    public byte[] getFabricTypeDataBytes() {
        return getDelegate().getFabricTypeDataBytes();
    }

    @Override
    public SwatchShapeData getSwatchShapeData() {
        byte[] bytes = getSwatchShapeDataBytes();
        return SwatchShapeData.fromBytes(bytes);
    }

    @Override
    public byte[] getSwatchShapeDataBytes() {
        return getDelegate().getSwatchShapeDataBytes();
    }

    @Override
    public byte[] getCellArrayBytes( long id ) {
        threadCheck();
        return getDelegate().getCellArrayBytes(id);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        // Guava wraps an exception thrown by the loader in an unchecked exception here.
        return cellArrayCache.getUnchecked(id);
    }

    @Override
    public byte[] getSubassemblyBytes( long id ) {
        threadCheck();
        return getDelegate().getSubassemblyBytes(id);
    }

    @Override
    public Subassembly getSubassembly( SubassemblyId id ) {
        return subassemblyCache.getUnchecked(id);
    }

    @Override
    public void setLocale( String countryCode ) {
        getDelegate().setLocale(countryCode);
    }

    @Override
    public String getText( String id ) {
        // A null or empty id returns null without a server call.
        if( Strings.isNullOrEmpty(id) ) {
            return null;
        }

        byte[] data = getTextData(id);

        // Decompress the data
        return TextUtils.decompress(data);
    }

    @Override
    public byte[] getTextData( String id ) {
        if( Strings.isNullOrEmpty(id) ) {
            return null;
        }

        return getDelegate().getTextData(id);
    }

    @Override
    public <T> void requestData( DataRequest<T> request ) {

        // Resolve the request type to its shared string ID
        int id = strings.getStringId(request.getRequestType(), false);

        // A negative id means the type has no string id, so the request is rejected before any
        // tracker is made.
        if( id < 0 ) {
            throw new IllegalArgumentException("No ID defined for:" + request.getRequestType());
        }
        RequestTracker<T> tracker = new RequestTracker<>(request);
        // Registered before the remote call so that a part arriving right away still finds its
        // tracker.
        requestTrackers.put(tracker.requestId, tracker);
        getDelegate().requestData(tracker.requestId, id, request.getArgs(), request.isZipped());
    }

    @Override
    public void requestData( long requestId, int dataId, Object[] args, boolean zipped ) {
        // This is the server-facing overload; clients use the DataRequest form, which picks the
        // request id itself.
        throw new UnsupportedOperationException("Cannot call this directly on the client");
    }

    private class DataSessionCallback implements DataSessionListener {

        @Override
        public void dataAvailable() {
            log.info( "dataAvailable()" );

            for( DataSessionListener l : listeners ) {
                l.dataAvailable();
            }
        }

        @Override
        public void dataReceived( long requestId, int part, int total, byte[] data ) {
            RequestTracker<?> tracker = requestTrackers.get(requestId);
            // Parts for an unknown or already closed request are logged and dropped.
            if( tracker == null ) {
                log.error("requestId:" + requestId + " has no active tracker for part:" + part + "/" + total);
                return;
            }
            tracker.setPacket(part, total, data);
        }
    }

    private class RequestTracker<T> {

        private long requestId;
        private DataRequest<T> request;
        private byte[][] packets;

        public RequestTracker(DataRequest<T> request) {
            this.requestId = nextRequestId.incrementAndGet();
            this.request = request;
        }

        public void close(Object result) {
            // Removed before the callback runs, so later parts for this id are ignored even if the
            // callback throws.
            requestTrackers.remove(requestId);

            Class<T> type = request.getDataType();
            // Class.cast passes null through, so the callback receives null on every error path.
            request.getCallback().accept(type.cast(result));
        }

        public void setPacket(int part, int total, byte[] data) {
            if( total == -1 ) {
                // The server side must have errored
                log.error("Server error processing:" + request);

                // Close the request with no result
                close(null);
                return;
            }

            // Example: a first packet of 2/3 sizes the array to 3, and a later packet claiming a
            // total of 4 fails the length check and closes the request with null.
            if( total <= 0 || part < 0 || part >= total
                || (packets != null && packets.length != total) ) {
                log.error("Invalid packet part:" + part + "/" + total + " for:" + request);

                // Close the request with no result
                close(null);
                return;
            }

            // Add the packet
            if( packets == null ) {
                packets = new byte[total][];
            }
            // A repeated index overwrites the earlier bytes. Assembly starts when the part with
            // index total-1 arrives rather than after a count of parts, so with a total of 3,
            // receiving part 2 assembles slots 0 to 2 as they stand.
            packets[part] = data;

            // If it is the last packet then let's try converting it to an
            // object
            if( part == total - 1 ) {
                // Only the conversion is guarded, so a failing callback is not called again
                Object result = null;
                try {
                    // A wrong result type throws ClassCastException, a RuntimeException, so it is
                    // logged and the callback gets null.
                    result = request.getDataType().cast(SerializationUtils.packetsToObject(packets, request.isZipped()));
                } catch( RuntimeException e ) {
                    log.error("Error deserializing:" + request, e);
                }
                close(result);
            }
        }

    }
}
