/*
 * Stores a claim's block bounds in a persistent component that cannot be changed from outside: the
 * vectors are cloned on the way in and on the way out, so no caller can change the stored corners.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The block area that a claim covers, from min to max corner.
 */
public class ClaimArea implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClaimArea.class);

    private Vec3i min;
    private Vec3i max;

    private ClaimArea() {
    }

    /**
     * Callers must pass the corners in order, min no greater than max on each axis, because
     * nothing here sorts them; a null corner throws on clone.
     */
    public ClaimArea( Vec3i min, Vec3i max ) {
        this.min = min.clone();
        this.max = max.clone();
    }

    public Vec3i getMin() {
        return min.clone();
    }

    public Vec3i getMax() {
        return max.clone();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("min", min)
                .add("max", max)
                .toString();
    }
}
