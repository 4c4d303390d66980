// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.StringIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of EntityDataHostedService.  Its entity data answers
 *  getStrings() from the server's string index over RMI; the entities
 *  themselves are not sent to the client, so every other call throws
 *  UnsupportedOperationException.  Needs the RmiClientService.
 */
public class EntityDataClientService extends AbstractClientService {

    static Logger log = LoggerFactory.getLogger(EntityDataClientService.class);

    private RmiClientService rmiService;
    private final RemoteEntityData ed = new RemoteEntityData();

    public EntityDataClientService() {
    }

    /**
     *  Usable from onInitialize() on; the server is asked on first use of
     *  the strings.
     */
    public EntityData getEntityData() {
        return ed;
    }

    @Override
    protected void onInitialize( ClientServiceManager serviceManager ) {
        rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException(getClass().getSimpleName() + " requires an RMI service.");
        }
    }

    private class RemoteEntityData implements EntityData {

        private final RemoteStrings strings = new RemoteStrings();

        @Override
        public StringIndex getStrings() {
            return strings;
        }

        @Override
        public EntityId createEntity() {
            throw unsupported();
        }

        @Override
        public void removeEntity( EntityId entityId ) {
            throw unsupported();
        }

        @Override
        public void setComponent( EntityId entityId, EntityComponent component ) {
            throw unsupported();
        }

        @Override
        public void setComponents( EntityId entityId, EntityComponent... components ) {
            throw unsupported();
        }

        @Override
        public void removeComponent( EntityId entityId, Class type ) {
            throw unsupported();
        }

        /**
         * getComponent, findEntity, findEntities and getEntities throw in this stub, while the
         * library's client entity data answers these reads from the server and refuses only the
         * writing calls.
         */
        @Override
        public <T extends EntityComponent> T getComponent( EntityId entityId, Class<T> type ) {
            throw unsupported();
        }

        @Override
        public EntityId findEntity( ComponentFilter filter, Class... types ) {
            throw unsupported();
        }

        @Override
        public Set<EntityId> findEntities( ComponentFilter filter, Class... types ) {
            throw unsupported();
        }

        @Override
        public EntitySet getEntities( ComponentFilter filter, Class... types ) {
            throw unsupported();
        }

        @Override
        public void close() {
        }

        private UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("The client entity data only serves getStrings()");
        }
    }

    /**
     *  Asks the server's string index and keeps the answers that exist:
     *  an id, once given, never changes.
     */
    private class RemoteStrings implements StringIndex {

        private final Map<String, Integer> ids = new ConcurrentHashMap<>();
        private final Map<Integer, String> values = new ConcurrentHashMap<>();
        private volatile StringIndex delegate;

        @Override
        public int getStringId( String s, boolean add ) {
            Integer id = ids.get(s);
            if( id != null ) {
                return id;
            }
            int result = getDelegate().getStringId(s, add);
            if( result >= 0 ) {
                ids.put(s, result);
                values.put(result, s);
            }
            return result;
        }

        @Override
        public String getString( int id ) {
            String s = values.get(id);
            if( s != null ) {
                return s;
            }
            s = getDelegate().getString(id);
            if( s != null ) {
                ids.put(s, id);
                values.put(id, s);
            }
            return s;
        }

        private StringIndex getDelegate() {
            if( delegate == null ) {
                delegate = rmiService.getRemoteObject(StringIndex.class);
                if( delegate == null ) {
                    throw new RuntimeException("The server has not shared its string index");
                }
            }
            return delegate;
        }
    }
}
