package zenratia.shell;

import com.simsilica.es.EntityId;
import com.simsilica.sim.AbstractGameSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the server's root command shell and one child shell per owner
 *  (usually a player's avatar).  Child shells get the root shell's commands
 *  and have their own variables and output.
 */
public class ShellService extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(ShellService.class);

    private CommandShell rootShell;
    /**
     * One shell per owner; creating another for the same owner replaces it.
     */
    private final Map<EntityId, CommandShell> shells = new ConcurrentHashMap<>();

    public ShellService() {
    }

    @Override
    protected void initialize() {
        this.rootShell = new CommandShell();
    }

    @Override
    protected void terminate() {
        shells.clear();
        // Null makes createChildShell throw until initialize runs again.
        rootShell = null;
    }

    public CommandShell createChildShell( EntityId owner ) {
        if( rootShell == null ) {
            throw new IllegalStateException("ShellService is not initialized");
        }
        // The child copies the root's commands as they are now; commands added to the root later
        // are not seen.
        CommandShell result = new CommandShell(rootShell);
        CommandShell old = shells.put(owner, result);
        if( old != null ) {
            // The old shell leaves the map, but anyone still holding it can keep using it.
            log.warn("Replacing existing shell for:" + owner);
        }
        return result;
    }

    public void removeShell( EntityId owner ) {
        if( shells.remove(owner) == null ) {
            log.warn("No shell to remove for:" + owner);
        }
    }
}
