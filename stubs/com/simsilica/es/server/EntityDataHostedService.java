// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;

import com.simsilica.es.EntityData;
import com.simsilica.es.StringIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Serves the server's entity data to each connection: hosts on every
 *  connection, gives it a HostedEntityData and shares the string index
 *  with its client over RMI (interface StringIndex, default channel).
 *  Needs the RmiHostedService to be added first.
 */
public class EntityDataHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(EntityDataHostedService.class);

    private final EntityData ed;
    private final Map<HostedConnection, HostedEntityData> hosted = new ConcurrentHashMap<>();
    private RmiHostedService rmiService;

    public EntityDataHostedService( EntityData ed ) {
        this.ed = ed;
    }

    public EntityData getEntityData() {
        return ed;
    }

    /**
     *  Returns null for a connection that is not hosted.
     */
    public HostedEntityData getHostedEntityData( HostedConnection conn ) {
        return hosted.get(conn);
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException(getClass().getSimpleName() + " requires an RMI service.");
        }
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
        hosted.put(conn, new HostedEntityData(conn));
        rmiService.getRmiRegistry(conn).share(ed.getStrings(), StringIndex.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");
        HostedEntityData hed = hosted.remove(conn);
        if( hed != null ) {
            hed.close();
        }
    }
}
