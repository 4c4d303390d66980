package zenratia.world.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

/**
 *  Put on the world entity: the seed that the world was generated from.
 */
public class WorldSeed implements EntityComponent, PersistentComponent {

    private long seed;

    private WorldSeed() {
    }

    /**
     * There is no setter; a different seed needs a new WorldSeed on the entity.
     */
    public WorldSeed( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("seed", seed)
                .toString();
    }
}
