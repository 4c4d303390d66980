/*
 * Stamps an entity with its creation time in a persistent component that is fixed once built.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  When the object was created, in milliseconds since the epoch.
 */
public class CreationTime implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(CreationTime.class);

    private long time;

    private CreationTime() {
    }

    /**
     * The caller supplies the time, for example from System.currentTimeMillis(); it is stored as
     * given.
     */
    public CreationTime( long time ) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("time", time)
                .toString();
    }
}
