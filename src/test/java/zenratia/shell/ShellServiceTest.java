/*
 * Registers ShellService with a fresh GameSystemManager, makes a child shell for an entity, and
 * sends the shell's output into a list. It then checks the output of help, help for one command,
 * echo with a variable, echo with no arguments, and an unknown command.
 */
package zenratia.shell;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityId;
import com.simsilica.sim.GameSystemManager;

import static org.junit.jupiter.api.Assertions.*;

public class ShellServiceTest {

    @Test
    public void childShellRunsHelpAndEchoWithVariables() {
        GameSystemManager systems = new GameSystemManager();
        ShellService shells = systems.register(ShellService.class, new ShellService());
        // The systems are initialized before a child shell is created.
        systems.initialize();

        CommandShell shell = shells.createChildShell(new EntityId(7));
        List<String> out = new ArrayList<>();
        shell.setOutput(out::add);
        // This value is what $avatar expands to in the echo below.
        shell.put("avatar", "Bob");

        shell.execute("help");
        assertTrue(out.stream().anyMatch(s -> s.startsWith("echo ")), out.toString());
        assertTrue(out.stream().anyMatch(s -> s.startsWith("help ")), out.toString());

        // The list is cleared before each command, so each check sees only that command's output.
        out.clear();
        shell.execute("help echo");
        assertTrue(out.get(0).startsWith("echo "), out.toString());
        // Help for one command prints more than one line, starting with the command's name.
        assertTrue(out.size() > 1, out.toString());

        out.clear();
        shell.execute("echo Hello $avatar");
        assertEquals(List.of("Hello Bob"), out);

        out.clear();
        shell.execute("echo");
        // Echo with no arguments prints a single empty line.
        assertEquals(List.of(""), out);

        out.clear();
        shell.execute("bogus");
        assertEquals(1, out.size());
        assertTrue(out.get(0).contains("bogus"));
    }
}
