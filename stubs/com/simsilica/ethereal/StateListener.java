// Stand-in for the networked object-position library: written from this project's calls.
package com.simsilica.ethereal;

import com.google.common.base.MoreObjects;
import com.jme3.network.HostedConnection;

import com.simsilica.mathd.Vec3d;

/**
 *  The object state kept for one connection: which object is the
 *  player's own and where it started.  Nothing is sent to the client.
 */
public class StateListener {

    private final HostedConnection conn;
    private long selfId = -1;
    private Vec3d selfPosition;

    StateListener( HostedConnection conn ) {
        this.conn = conn;
    }

    synchronized void setSelf( long selfId, Vec3d selfPosition ) {
        this.selfId = selfId;
        this.selfPosition = selfPosition.clone();
    }

    @Override
    public synchronized String toString() {
        return MoreObjects.toStringHelper(this)
                .add("conn", conn)
                .add("selfId", selfId)
                .add("selfPosition", selfPosition)
                .toString();
    }
}
