import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;

import com.simsilica.es.EntityId;
import com.simsilica.es.client.EntityDataClientService;

import zenratia.net.DefaultAccountListener;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.CharacterClientService;
import zenratia.net.client.DataSessionClientService;
import zenratia.net.client.DestructibleSessionClientService;
import zenratia.net.client.GameSessionClientService;
import zenratia.net.server.GameServer;

/**
 *  Signs in to a running GameServer (account mode) with the client services,
 *  creating the account if needed, creates a character, enters the world with
 *  it, runs a shell command, prints what comes back and disconnects.
 *
 *  java -cp "target/classes:target/lib/*" examples/ClientExample.java [host] [port] [user] [password] [command...]
 */
public class ClientExample {

    public static void main( String... args ) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A port that is not a number ends the run with NumberFormatException before any
        // connection is made.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : GameServer.DEFAULT_PORT;
        String user = args.length > 2 ? args[2] : "example";
        String password = args.length > 3 ? args[3] : "secret";
        // Everything after the password is one command, joined by single spaces, so "give stone 5"
        // arrives as one string.
        String command = args.length > 4 ? String.join(" ", List.of(args).subList(4, args.length)) : "help";

        // The same classes in the same order as the server, before the client is created
        GameServer.registerSerializers();
        Client client = Network.connectToServer(host, port);
        AccountClientService accounts = new AccountClientService();
        CharacterClientService characters = new CharacterClientService();
        GameSessionClientService game = new GameSessionClientService();
        client.getServices().addServices(new RpcClientService(), new RmiClientService(),
                                         new EntityDataClientService(), accounts, characters,
                                         new DataSessionClientService(-2),
                                         new DestructibleSessionClientService(-2), game);

        // The server answers through listeners, which must be added before start()
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // Shell output gets its own queue, so a late console line is never read as an account
        // reply.
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        accounts.addAccountListener(new DefaultAccountListener() {
            @Override
            public void challenge( String salt, List<String> credentials ) {
                // Listeners run on the client's network thread; the queues hand each answer to the
                // main thread, which waits for them in order.
                replies.add("challenge " + credentials);
            }

            @Override
            public void loginStatus( boolean loggedIn, String message ) {
                // The literal "ok" is what the checks below compare against; any other reply
                // starts with "refused: ".
                replies.add(loggedIn ? "ok" : "refused: " + message);
            }

            @Override
            public void accountStatus( boolean created, String message ) {
                replies.add(created ? "ok" : "refused: " + message);
            }
        });
        game.addGameSessionListener(new DefaultGameSessionListener() {
            @Override
            public void setAvatar( EntityId avatar ) {
                System.out.println("Avatar: " + avatar);
            }

            @Override
            public void newConsoleMessage( String message ) {
                console.add(message);
            }
        });
        client.start();

        try {
            // start() knocks: the server's challenge names the credentials it wants
            System.out.println("Server asks for: " + reply(replies));
            Map<String, Object> credentials = new HashMap<>();
            credentials.put("password", password);
            accounts.login(user, credentials);
            // A refused first login is taken to mean the account does not exist yet, so it is
            // created and the login tried once more.
            String status = reply(replies);
            if( !"ok".equals(status) ) {
                System.out.println("Login " + status + ", creating account:" + user);
                accounts.createAccount(user, credentials);
                System.out.println("Create account: " + reply(replies));
                // Every login follows a knock
                accounts.knock();
                // The new challenge is only awaited, not printed, so it is not read as the login
                // status.
                reply(replies);
                accounts.login(user, credentials);
                status = reply(replies);
            }
            System.out.println("Login: " + status);
            if( !"ok".equals(status) ) {
                return;
            }

            // The time suffix gives each run a distinct character name.
            EntityId character = characters.createCharacter(user + "-" + System.currentTimeMillis());
            System.out.println("Created character: " + character);
            accounts.enterWorld(character);

            System.out.println("> " + command);
            game.executeShell(command);
            // A new world is generated around the first player, so the first answer can take a while
            String line = console.poll(120, TimeUnit.SECONDS);
            while( line != null ) {
                System.out.println(line);
                // After the first line, two quiet seconds end the output.
                line = console.poll(2, TimeUnit.SECONDS);
            }
        } finally {
            client.close();
        }
    }

    /**
     * Waits up to 30 seconds for one answer; a silent server ends the run with
     * IllegalStateException instead of hanging, and the finally block still closes the client.
     */
    private static String reply( BlockingQueue<String> replies ) throws InterruptedException {
        String result = replies.poll(30, TimeUnit.SECONDS);
        if( result == null ) {
            throw new IllegalStateException("No answer from the server");
        }
        return result;
    }
}
