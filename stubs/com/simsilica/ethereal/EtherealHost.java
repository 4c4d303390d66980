// Stand-in for the networked object-position library: written from this project's calls.
package com.simsilica.ethereal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;

import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Records, per connection, what the game tells it: that hosting
 *  started and which object is the player's own, at which position.
 *  This project has no client that reads object state, so nothing
 *  is sent.  Hosting starts when the game says so, not on connect.
 */
public class EtherealHost extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(EtherealHost.class);

    private final Map<HostedConnection, StateListener> states = new ConcurrentHashMap<>();

    public EtherealHost() {
        super(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.info("startHostingOnConnection(" + conn + ")");
        states.put(conn, new StateListener(conn));
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        if( states.remove(conn) != null ) {
            log.info("stopHostingOnConnection(" + conn + ")");
        }
    }

    /**
     *  Sets the player's own object of a hosted connection.
     */
    public void setConnectionObject( HostedConnection conn, long selfId, Vec3d position ) {
        StateListener state = states.get(conn);
        if( state == null ) {
            throw new IllegalStateException("Not hosting on:" + conn);
        }
        state.setSelf(selfId, position);
        log.info("setConnectionObject(" + conn + ", " + selfId + ", " + position + ")");
    }

    /**
     *  Returns the state of a hosted connection, null for one that is not hosted.
     */
    public StateListener getStateListener( HostedConnection conn ) {
        return states.get(conn);
    }
}
