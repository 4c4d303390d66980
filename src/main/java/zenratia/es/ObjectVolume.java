/*
 * A persistent entity component holding one double for the space an object occupies in a
 * container; it has no setter, so a different volume means a new component.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  How much space the object takes up inside a container.
 */
public class ObjectVolume implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectVolume.class);

    private double volume;

    private ObjectVolume() {
    }

    public ObjectVolume( double volume ) {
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
