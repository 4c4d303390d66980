/*
 * Wraps a claim's permission bits in a persistent component whose value is fixed when it is built.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  What others may do inside a claim, as a set of permission bits.
 */
public class ClaimPermissions implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClaimPermissions.class);

    private int permissions;

    /**
     * Left empty for reflection-based creation.
     */
    private ClaimPermissions() {
    }

    /**
     * The int is stored and returned as given, with no check on which bits are set.
     */
    public ClaimPermissions( int permissions ) {
        this.permissions = permissions;
    }

    public int getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("permissions", permissions)
                .toString();
    }
}
