/*
 * Stores a container's capacity in a persistent component whose value is fixed when it is built.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  How much space a container has for the objects put inside it.
 */
public class ContainerVolume implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ContainerVolume.class);

    private double volume;

    /**
     * Left empty for reflection-based creation.
     */
    private ContainerVolume() {
    }

    /**
     * Any double is accepted, including zero, negative values or NaN; nothing here checks the
     * range.
     */
    public ContainerVolume( double volume ) {
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("volume", volume)
                .toString();
    }
}
