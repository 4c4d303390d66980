package zenratia.world.tile;

import com.simsilica.mworld.TileId;

import java.io.Serializable;
import java.util.Collection;

/**
 * Something generated for a sedectile and kept in the FeatureRegistry under its id, such as a
 * point of interest or a cave network. The sedectiles of the affected tiles index the id, so a
 * tile can find the features that touch it.
 */
public interface Feature<T> extends Serializable {

    /**
     * The key under which the registry and the sedectile indexes hold this feature.
     */
    public FeatureId<T> getFeatureId();

    /**
     * The tiles this feature changes; empty for features that only hold data.
     */
    public Collection<TileId> getAffectedTiles();
}
