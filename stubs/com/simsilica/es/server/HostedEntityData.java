// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.base.MoreObjects;
import com.jme3.network.HostedConnection;

import com.simsilica.es.EntityComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The entity data view of one connection: holds the component
 *  visibility rules registered for it, one per component type.
 */
public class HostedEntityData {

    static Logger log = LoggerFactory.getLogger(HostedEntityData.class);

    private final HostedConnection conn;
    private final Map<Class<? extends EntityComponent>, ComponentVisibility> visibility = new ConcurrentHashMap<>();

    HostedEntityData( HostedConnection conn ) {
        this.conn = conn;
    }

    /**
     *  Sets the rule for the visibility's component type, replacing an
     *  earlier one for the same type.
     */
    public void registerComponentVisibility( ComponentVisibility v ) {
        log.info("registerComponentVisibility(" + v + ") for:" + conn);
        // Only kept here; the library filters what it sends the client by these rules.
        visibility.put(v.getComponentType(), v);
    }

    void close() {
        visibility.clear();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("conn", conn)
                .add("visibility", visibility.values())
                .toString();
    }
}
