package zenratia.world.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

/**
 *  Put on the world entity: how old the world already was when it was
 *  created, in real-time nanoseconds (see WorldTime.getRealTimeNanos()).
 */
public class WorldAge implements EntityComponent, PersistentComponent {

    private long realTimeNanos;

    private WorldAge() {
    }

    /**
     * There is no setter, so the age is fixed once made; a different age needs a new WorldAge on
     * the entity.
     */
    public WorldAge( long realTimeNanos ) {
        this.realTimeNanos = realTimeNanos;
    }

    public long getRealTimeNanos() {
        return realTimeNanos;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("realTimeNanos", realTimeNanos)
                .toString();
    }
}
