package zenratia.net.server;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.es.StringIndex;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.event.EventBus;
import com.simsilica.event.EventType;
import com.simsilica.io.SerializationUtils;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mworld.io.CellArrayProtocol;
import com.simsilica.sim.GameSystemManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.assembly.db.SubassemblyStorage;
import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.AccountEvent;
import zenratia.net.DataRequest;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;
import zenratia.text.TextDb;
import zenratia.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A HostedService that manages the data callback session for
 *  communicating non-entity data to the client... such as
 *  cell arrays and I18n strings.
 */
public class DataSessionHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(DataSessionHostedService.class);

    private static final String ATTRIBUTE_SESSION = DataSession.class.getName();

    private GameSystemManager gameSystems;
    private RmiHostedService rmiService;
    private byte channel;
    private TextDb textDb;

    private int poolSize = 4;
    private ExecutorService workers;

    private StringIndex strings;
    /**
     * Maps string ids back to request type names. Only types registered through this service are
     * cached, and requests with any other id are rejected.
     */
    private Map<Integer, String> idCache = new HashMap<>();
    private Map<String, Function<Object[], Object>> requestHandlers = new ConcurrentHashMap<>();

    public DataSessionHostedService( GameSystemManager gameSystems, TextDb textDb, int channel ) {
        this.gameSystems = gameSystems;
        this.textDb = textDb;
        this.channel = (byte)channel;
        setAutoHost(false);
    }

    /**
     *  Registers a handler function for handling the specified request
     *  type.
     */
    public void registerDataRequestHandler( String requestType, Function<Object[], Object> handler ) {
        requestHandlers.put(requestType, handler);
        // Before start() no string index exists yet. The id is then assigned by the loop in
        // start().
        if( strings != null ) {
            // Pre-register the string id
            int id = this.strings.getStringId(requestType, true);
            idCache.put(id, requestType);
        }
    }

    protected DataSessionImpl getSession( HostedConnection conn ) {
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
            throw new RuntimeException( "DataSessionHostedService requires an RMI service." );
        }

        // Add listeners for accounts logging in/out
        EventBus.addListener(this, new EventType[] { AccountEvent.accountLoggedOn, AccountEvent.accountLoggedOff } );

        // For now at least we'll just use a global thread pool.
        // This could be faster if we spooled as we read them rather than loaded
        // each entire piece and then moved to the next but... measure first.
        ThreadFactoryBuilder factoryBuilder = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("data-request-pool-%d");
        // A fixed pool of poolSize daemon threads runs all data requests for every session.
        // Because the threads are daemons, they do not keep the JVM alive on shutdown.
        workers = Executors.newFixedThreadPool(poolSize, factoryBuilder.build());
    }

    @Override
    public void start() {
        super.start();

        // This host requires an entity data service
        EntityDataHostedService eds = getService( EntityDataHostedService.class );
        if( eds == null ) {
            throw new RuntimeException( "AccountHostedService requires an EntityDataHostedService" );
        }

        strings = eds.getEntityData().getStrings();

        // Just in case a handler was registered prior to init, cache it's id
        for( String requestType : requestHandlers.keySet() ) {
            // Passing true adds the string if it is missing, so every registered type has an id
            // that clients can send.
            int id = this.strings.getStringId(requestType, true);
            idCache.put(id, requestType);
        }
    }

    /**
     *  Cleanup hook called just before this service is removed
     *  from the ServiceManager.
     */
    @Override
    public void terminate( HostedServiceManager serviceManager ) {

        // Workers are stopped before sessions are torn down, so running jobs are interrupted
        // rather than left sending to closed connections. The wait is capped at 10 seconds.
        workers.shutdownNow();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch( InterruptedException e ) {
            log.warn("Interrupted terminating worker pool", e);
        }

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
        DataSessionImpl session = getSession(conn);
        if( session == null ) {
            return;
        }
        session.close();
        conn.setAttribute(ATTRIBUTE_SESSION, null);
    }

    protected void accountLoggedOn( AccountEvent event ) {
        log.info( "accountLoggedOn(" + event + ")" );

        HostedConnection conn = event.getConnection();

        DataSessionImpl session = new DataSessionImpl(conn);
        conn.setAttribute( ATTRIBUTE_SESSION, session );

        // Lets share the session object
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        // The session is shared first, and the client callback is looked up only afterwards.
        rmi.share( channel, session, DataSession.class );

        // Find the client callback for data notification
        session.listener = rmi.getRemoteObject(DataSessionListener.class);

        // The listener must be set before the client learns that data is available, because
        // requests capture it when they are queued.
        if( session.listener == null ) {
            throw new RuntimeException( "Unable to locate client callback for DataSessionListener" );
        }

        // Now we can start storing up any data and letting the client know
        session.listener.dataAvailable();
    }

    protected void accountLoggedOff( AccountEvent event ) {
        log.info( "accountLoggedOff(" + event + ")" );
        stopHostingOnConnection( event.getConnection() );
    }

    private class DataSessionImpl implements DataSession {

        private HostedConnection conn;
        private Locale locale;
        private DataSessionListener listener;

        public DataSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        public void close() {
            log.info( "close():" + this );
        }

        @Override
        public byte[] getCellArrayBytes( long id ) {
            CellArray array = gameSystems.get(CellArrayStorage.class).get(new CellArrayId(id));
            return CellArrayProtocol.toBytes(array);
        }

        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return gameSystems.get(CellArrayStorage.class).get(id);
        }

        @Override
        public byte[] getSubassemblyBytes( long id ) {
            Subassembly data = getSubassembly(new SubassemblyId(id));
            return SubassemblyProtocol.toBytes(data);
        }

        @Override
        public Subassembly getSubassembly( SubassemblyId id ) {
            return gameSystems.get(SubassemblyStorage.class).get(id);
        }

        @Override
        public void setLocale( String countryCode ) {
            log.info( "setLocale(" + countryCode + "): " + this );
            // The language is left empty and only the country is set. Until this is called, the
            // locale is null and getText passes null to the text db.
            locale = new Locale("", countryCode);
        }

        @Override
        public String getText( String id ) {
            return textDb.getText(id, locale);
        }

        @Override
        public byte[] getTextData( String id ) {
            // Probably need to do some caching of this stuff at some point.
            String text = getText(id);
            return TextUtils.compress(text);
        }

        @Override
        public FabricTypeData getFabricTypeData() {
            // Only the byte form is served; see getFabricTypeDataBytes().
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getFabricTypeDataBytes() {
            return FabricTypeData.toBytes(FabricTypeIndex.toData());
        }

        @Override
        public SwatchShapeData getSwatchShapeData() {
            // Only the byte form is served; see getSwatchShapeDataBytes().
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getSwatchShapeDataBytes() {
            log.info("getSwatchShapeDataBytes()");
            return SwatchShapeData.toBytes(SwatchShapeIndex.toData());
        }

        @Override
        public <T> void requestData( DataRequest<T> request ) {
            Function<Object[], Object> handler = requestHandlers.get(request.getRequestType());
            if( handler == null ) {
                throw new IllegalArgumentException( "No handler registered for request type:" + request.getRequestType() );
            }

            // Execute it synchronously for now... but that might not be a good idea.
            T result = request.getDataType().cast(handler.apply(request.getArgs()));

            // Oh snap... this doesn't work
            request.getCallback().accept(result);
        }

        /**
         * requestTypeId is an id from the entity data string index. Lookup failures throw on the
         * calling thread; the handler itself runs on the worker pool.
         */
        @Override
        public void requestData( long requestId, int requestTypeId, Object[] args, boolean zipped ) {

            // Make sure we can handle the request
            String requestType = idCache.get(requestTypeId);
            Function<Object[], Object> handler = requestType == null ? null : requestHandlers.get(requestType);
            if( handler == null ) {
                throw new IllegalArgumentException( "No handler registered for request type:" + requestTypeId + "(" + requestType + ")" );
            }

            // Let's offload this to an existing thread
            workers.execute(new DataRequestJob(listener, requestId, requestTypeId, args, zipped, handler));
        }
    }

    /**
     * Runs one request on a worker thread and streams the result back through the listener that
     * belongs to the requesting session.
     */
    private class DataRequestJob implements Runnable  {

        private DataSessionListener listener;
        private long requestId;
        private int requestTypeId;
        private Function<Object[], Object> handler;
        private Object[] args;
        private boolean zipped;

        public DataRequestJob( DataSessionListener listener, long requestId, int requestTypeId, Object[] args, boolean zipped,
                                Function<Object[], Object> handler) {
            this.listener = listener;
            this.requestId = requestId;
            this.requestTypeId = requestTypeId;
            this.args = args;
            this.zipped = zipped;
            this.handler = handler;
        }

        public void doSend() {
            // Execute the handler
            Object result = handler.apply(args);

            // Convert to packets for streaming
            // We'll just do this one thread for now.
            byte[][] packets = SerializationUtils.objectToPackets(result, 1024, zipped);

            for( int i = 0; i < packets.length; i++ ) {
                // Each packet carries its index and the total count, so the client can tell when
                // it has them all. Three packets, for example, go out as (0,3), (1,3) and (2,3).
                listener.dataReceived(requestId, i, packets.length, packets[i]);
            }
        }

        @Override
        public void run() {
            try {
                doSend();
            } catch( Exception e ) {
                // Log the failure so a failed request doesn't go unnoticed.
                log.error("Error processing request:" + requestId + ", requestTypeId:" + requestTypeId + ", " + Arrays.toString(args), e);

                // Clients will need some support to handle this, but it at least
                // lets them know it failed or was cancelled.
                listener.dataReceived(requestId, 0, -1, null);
            }
        }
    }
}
