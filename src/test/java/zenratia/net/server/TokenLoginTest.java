/*
 * Starts its own GameServer in token mode with the token "tok" and walks through the login
 * exchange. The challenge line advertises no salt and a token. A wrong token and a password-only
 * login each fail with their own message, and the right token succeeds and leaves a user entity
 * named after the login.
 */
package zenratia.net.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import zenratia.net.TestClient;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  Runs a token server of its own, in a JVM of its own (closing a world resets the
 *  static type indexes that another world in the JVM would use).
 */
@Tag("own-jvm")
public class TokenLoginTest {

    @TempDir
    Path dir;

    @Test
    public void tokenModeChecksTheToken() throws Exception {
        int port = TestServer.freePort();
        GameServer server = new GameServer(dir.resolve("world").toFile(), port, "tok");
        server.start();
        try( TestClient c = new TestClient(port) ) {
            assertEquals("challenge nosalt [token]", c.await("challenge"));
            Map<String, Object> creds = new HashMap<>();
            creds.put("token", "bad");
            // The credentials hold a token, but the wrong one.
            c.accounts.login("player", creds);
            assertEquals("login false Invalid user or credentials", c.await("login"));
            // Credentials built from a password, with no token entry, are refused with a separate
            // message.
            c.accounts.login("player", c.password("tok"));
            assertEquals("login false Token login required and no token supplied.", c.await("login"));
            // The same map is reused with its token entry replaced by the correct one.
            creds.put("token", "tok");
            c.accounts.login("player", creds);
            assertEquals("login true null", c.await("login"));
            EntityId user = c.accounts.getUserEntity();
            // A successful login gives the user an entity whose Name is the login name.
            assertEquals("player", server.getWorldManager().getEntityData().getComponent(user, Name.class).getName());
        } finally {
            // The server is closed in finally even when an assertion fails.
            server.close();
        }
    }
}
