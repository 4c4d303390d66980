package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Indicates that the entity this is attached to is worn
 *  by another entity.  So, if an entity were wearing a hat
 *  then the hat will have a WornBy component pointing to
 *  the entity wearing it.
 *
 */
public class WornBy implements EntityComponent, PersistentComponent {

    /**
     * Each entity component declares its own static logger, even where this class never logs
     * anything itself.
     */
    static Logger log = LoggerFactory.getLogger(WornBy.class);

    private EntityId target;
    private byte layer;
    /**
     * Nothing in this class ever sets shell, so it stays 0 unless the entity system restores a
     * different stored value.
     */
    private byte shell;

    private WornBy() {
    }

    public WornBy( EntityId target, int layer ) {
        this.target = target;
        // The mask keeps the low 8 bits, but the byte is signed. For example, a layer of 200 is
        // stored as -56 and getLayer returns -56.
        this.layer = (byte)(layer&0xff);       
    }

    public WornBy changeLayer( int layer ) {
        // The new component does not copy shell, so any nonzero shell resets to 0.
        return new WornBy(target, layer);
    }

    public EntityId getTarget() {
        return target;
    }

    public int getLayer() {
        return layer;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        WornBy other = (WornBy)o;
        if( !Objects.equals(target, other.target) ) return false;
        if( other.layer != layer ) return false;
        // Shell takes part in equality and hashing even though it has no getter.
        if( other.shell != shell ) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, layer, shell);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("target", target)
                    .add("layer", layer)
                    .add("shell", shell)
                    .toString();
    }
}
