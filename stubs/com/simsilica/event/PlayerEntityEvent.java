// Stand-in for the event bus library: written from this project's calls.
package com.simsilica.event;

import com.google.common.base.MoreObjects;
import com.jme3.network.HostedConnection;

import com.simsilica.es.EntityId;

/**
 *  Something that happened to a player's entity on a connection.
 */
public class PlayerEntityEvent {

    public static final EventType<PlayerEntityEvent> playerEntityCreated
            = EventType.create("playerEntityCreated", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityJoining
            = EventType.create("playerEntityJoining", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityJoined
            = EventType.create("playerEntityJoined", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityLeaving
            = EventType.create("playerEntityLeaving", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityLeft
            = EventType.create("playerEntityLeft", PlayerEntityEvent.class);

    private final EntityId player;
    private final HostedConnection conn;

    public PlayerEntityEvent( EntityId player, HostedConnection conn ) {
        this.player = player;
        this.conn = conn;
    }

    public HostedConnection getConnection() {
        return conn;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("player", player)
                .add("conn", conn)
                .toString();
    }
}
