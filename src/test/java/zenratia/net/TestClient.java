/*
 * A loopback client for server tests that adds every client service, listens to each of them and
 * turns each callback into a line of text, such as "login true null", in one list. A test calls a
 * service and then awaits the line with a known prefix. add and await both hold this object's
 * monitor, so callbacks on network threads and the waiting test thread share the list. loggedIn
 * and inWorld chain these steps to give a ready account, or a character that has a body.
 */
package zenratia.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.client.EntityDataClientService;

import zenratia.net.client.*;
import zenratia.net.server.GameServer;
import zenratia.net.server.TestServer;
import zenratia.sim.DestructibleListener;

/**
 *  A client connected over loopback with all the client services, which
 *  records every callback as a line of text that tests wait for.
 */
public class TestClient extends DefaultGameSessionListener
                        implements AccountListener, CharacterListener, DataSessionListener,
                                   DestructibleListener, AutoCloseable {

    public final Client client;
    public final EntityDataClientService entities = new EntityDataClientService();
    public final AccountClientService accounts = new AccountClientService();
    public final CharacterClientService characters = new CharacterClientService();
    public final DataSessionClientService data = new DataSessionClientService(-2);
    public final DestructibleSessionClientService destructibles = new DestructibleSessionClientService(-2);
    public final GameSessionClientService game = new GameSessionClientService();
    /**
     * A random name for each client keeps accounts from clashing on the shared server across
     * tests.
     */
    public final String user = "user-" + UUID.randomUUID();
    public EntityId character;
    /**
     * Pending event lines, oldest first, guarded by this object's monitor.
     */
    private final List<String> events = new ArrayList<>();

    public TestClient( int port ) throws Exception {
        GameServer.registerSerializers();
        client = Network.connectToServer("127.0.0.1", port);
        client.getServices().addServices(new RpcClientService(), new RmiClientService(), entities,
                                         accounts, characters, data, destructibles, game);
        // Listeners are added before start, so the challenge that loggedIn awaits right after
        // connecting is recorded and not missed.
        accounts.addAccountListener(this);
        characters.addCharacterListener(this);
        data.addDataSessionListener(this);
        destructibles.addDestructibleListener(this);
        game.addGameSessionListener(this);
        client.start();
    }

    /**
     *  A client of the shared test server with a new account, logged in.
     */
    public static TestClient loggedIn() throws Exception {
        TestClient c = new TestClient(TestServer.getPort());
        // Each step waits for its reply line; knock asks for a fresh challenge before the login.
        c.await("challenge");
        c.accounts.createAccount(c.user, c.password("secret"));
        c.await("account true");
        c.accounts.knock();
        c.await("challenge");
        c.accounts.login(c.user, c.password("secret"));
        c.await("login true");
        return c;
    }

    /**
     *  A logged in client whose new character has entered the world and got its
     *  body.  The first body near the spawn point waits for the world around it to
     *  be generated, which holds up the game thread for a while.
     */
    public static TestClient inWorld() throws Exception {
        TestClient c = loggedIn();
        c.character = c.characters.createCharacter(c.user);
        c.accounts.enterWorld(c.character);
        // setAvatar naming the new character confirms that it entered the world.
        c.await("avatar " + c.character);
        EntityData ed = TestServer.getEntityData();
        // Polls the server's own entity data, for up to 90 seconds, until the body has a last
        // location.
        if( !TestServer.waitFor(90, () -> ed.getComponent(c.character, BodyPosition.class) != null
                                          && ed.getComponent(c.character, BodyPosition.class).getLastLocation() != null) ) {
            throw new IllegalStateException("No body for:" + c.character);
        }
        return c;
    }

    /**
     * Credentials travel as a map with a single "password" entry, the form that createAccount and
     * login take.
     */
    public Map<String, Object> password( String password ) {
        Map<String, Object> result = new HashMap<>();
        result.put("password", password);
        return result;
    }

    protected synchronized void add( String event ) {
        events.add(event);
        // Wakes any thread blocked in await so that it scans the list again.
        notifyAll();
    }

    /**
     *  Waits up to 15 seconds for an event starting with the prefix, removes it
     *  and returns it, or returns null.
     */
    public synchronized String await( String prefix ) throws InterruptedException {
        // The deadline is fixed once, so wake-ups for other events do not extend the 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while( true ) {
            // Scans oldest first and removes the match, so two lines with the same prefix are each
            // returned once, in the order they arrived.
            for( Iterator<String> it = events.iterator(); it.hasNext(); ) {
                String e = it.next();
                if( e.startsWith(prefix) ) {
                    it.remove();
                    return e;
                }
            }
            long left = end - System.currentTimeMillis();
            if( left <= 0 ) {
                return null;
            }
            // wait releases the monitor so that add can run, and returns on notifyAll or when the
            // time is up; the loop then scans again.
            wait(left);
        }
    }

    @Override
    public void close() {
        if( client.isConnected() ) {
            client.close();
        }
    }

    @Override
    public void challenge( String randomSalt, List<String> caps ) {
        // Each callback's line begins with a fixed word, the prefix that tests pass to await; the
        // caps print in list form, such as "[password]".
        add("challenge " + randomSalt + " " + caps);
    }

    @Override
    public void loginStatus( boolean loggedIn, String message ) {
        add("login " + loggedIn + " " + message);
    }

    @Override
    public void accountStatus( boolean success, String message ) {
        add("account " + success + " " + message);
    }

    @Override
    public void sessionAvailable() {
        add("character session");
    }

    @Override
    public void dataAvailable() {
        add("data session");
    }

    @Override
    public void cellChanged( EntityId entity, int x, int y, int z, int type ) {
        add("cell " + entity + " " + x + " " + y + " " + z + " " + type);
    }

    @Override
    public void setAvatar( EntityId avatar ) {
        add("avatar " + avatar);
    }

    @Override
    public void newConsoleMessage( String msg ) {
        add("console " + msg);
    }

    @Override
    public void showPrompt( EntityId target, PromptType type, String prompt ) {
        add("prompt " + target + " " + type + " " + prompt);
    }

    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options ) {
        add("options " + target + " " + options);
    }

    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
        add("options " + target + " " + options + " close:" + closeOption);
    }
}
