package zenratia.cmd;

import com.simsilica.sim.AbstractGameSystem;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the game's commands by name and runs them.  Commands can be
 *  registered from any thread; they are normally executed on the game
 *  thread.
 */
public class CommandSystem<S, T> extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(CommandSystem.class);

    private final Map<String, Command<S, T>> commands = new ConcurrentHashMap<>();

    public CommandSystem() {
    }

    /**
     * A later registration under the same name replaces the earlier one; re-registering the same
     * instance is not logged. Null names or commands are rejected by the map.
     */
    public void registerCommand( String name, Command<S, T> cmd ) {
        Command<S, T> old = commands.put(name, cmd);
        if( old != null && old != cmd ) {
            log.warn("Command:" + name + " replaced " + old + " with " + cmd);
        }
    }

    public Set<String> getCommandNames() {
        // A read-only live view, so later registrations show up in it.
        return Collections.unmodifiableSet(commands.keySet());
    }

    /**
     *  Runs the command registered under the name.  Throws IllegalArgumentException
     *  if there is no such command.
     */
    public void execute( Context<S> ctx, String name, T subject, Object... parms ) {
        // The null check makes a null name an unknown command, since ConcurrentHashMap.get()
        // throws on null.
        Command<S, T> cmd = name == null ? null : commands.get(name);
        if( cmd == null ) {
            throw new IllegalArgumentException("Unknown command:" + name);
        }
        // Guarded so the message string is only built when tracing is on.
        if( log.isTraceEnabled() ) {
            log.trace("execute(" + ctx + ", " + name + ", " + subject + ")");
        }
        cmd.execute(ctx, name, subject, parms);
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void terminate() {
    }
}
