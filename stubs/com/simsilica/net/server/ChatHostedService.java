// Stand-in for the chat service library: written from this project's calls.
package com.simsilica.net.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Server side of the chat: knows the player name of each connection
 *  that joined it and logs the messages posted to it. This project has
 *  no chat client, so nothing is sent out.
 */
public class ChatHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(ChatHostedService.class);

    private final Map<HostedConnection, String> players = new ConcurrentHashMap<>();

    public ChatHostedService() {
        // Hosting starts only when the player name is known
        super(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
    }

    /**
     *  Chat hosting needs a player name: use the two-argument version.
     */
    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException("A player name is required");
    }

    public void startHostingOnConnection( HostedConnection conn, String playerName ) {
        players.put(conn, playerName);
        log.info(playerName + " joined the chat on:" + conn);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        String playerName = players.remove(conn);
        if( playerName != null ) {
            log.info(playerName + " left the chat");
        }
    }

    /**
     *  Posts a message under the sender's id (-1 for a sender without a
     *  connection) and name.
     */
    public void postMessage( int fromId, String fromName, String message ) {
        log.info("chat " + fromName + " (" + fromId + "): " + message);
    }
}
