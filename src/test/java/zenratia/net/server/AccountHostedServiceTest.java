/*
 * Runs the account flow against the shared test server and checks the status lines the client
 * records: the state before login, account creation, failed logins and a good one.
 */
package zenratia.net.server;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import zenratia.net.TestClient;

import static org.junit.jupiter.api.Assertions.*;

public class AccountHostedServiceTest {

    @Test
    public void accountModeCreatesAndLogsIn() throws Exception {
        try( TestClient c = new TestClient(TestServer.getPort()) ) {
            // The first challenge lists its capabilities last, here only password.
            assertTrue(c.await("challenge ").endsWith(" [password]"));
            // Not logged in yet: the user entity is refused, the world entity is not
            assertThrows(RuntimeException.class, () -> c.accounts.getUserEntity());
            assertEquals(TestServer.get().getWorldManager().getWorldEntity(), c.accounts.getWorldEntity());

            c.accounts.createAccount(c.user, c.password("secret"));
            assertEquals("account true null", c.await("account"));
            // A second account for the same user name is refused.
            c.accounts.createAccount(c.user, c.password("other"));
            assertTrue(c.await("account").startsWith("account false Account creation failed:"));

            // Each knock brings a new challenge; here the two failing logins share one.
            c.accounts.knock();
            c.await("challenge");
            c.accounts.login(c.user, c.password("wrong"));
            assertEquals("login false Authentication failed.", c.await("login"));
            c.accounts.login(c.user, new HashMap<>());
            assertEquals("login false No user credentials supplied", c.await("login"));

            c.accounts.knock();
            c.await("challenge");
            c.accounts.login(c.user, c.password("secret"));
            assertEquals("login true null", c.await("login"));
            // After a good login, the user entity exists on the server and bears the account name.
            EntityId user = c.accounts.getUserEntity();
            assertEquals(c.user, TestServer.getEntityData().getComponent(user, Name.class).getName());
        }
    }
}
