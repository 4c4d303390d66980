/*
 * Checks that a CommandSystem runs the command registered under the given name, passing it the
 * context source, the name, the subject and any extra arguments, and that it refuses a name never
 * registered.
 */
package zenratia.cmd;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class CommandSystemTest {

    @Test
    public void dispatchesByNameAndRefusesUnknownNames() {
        CommandSystem<List<String>, String> commands = new CommandSystem<>();
        // One lambda is registered under two names and logs the name it was called by, so "rec"
        // with arguments 1, 2 logs "rec:avatar:2" and "record" with none logs "record:avatar:0".
        Command<List<String>, String> record = (ctx, cmd, subject, parms) ->
                ctx.getSource().add(cmd + ":" + subject + ":" + parms.length);
        commands.registerCommand("record", record);
        commands.registerCommand("rec", record);

        List<String> log = new ArrayList<>();
        commands.execute(new Context<>(log), "rec", "avatar", 1, 2);
        commands.execute(new Context<>(log), "record", "avatar");
        assertEquals(List.of("rec:avatar:2", "record:avatar:0"), log);
        assertTrue(commands.getCommandNames().containsAll(List.of("record", "rec")));

        assertThrows(IllegalArgumentException.class,
                     () -> commands.execute(new Context<>(log), "play", "avatar"));
    }
}
