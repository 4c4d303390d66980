/*
 * Immutable entity component marking that an entity has an active effect, identified only by an
 * integer index; equality and hash use that index alone, so the component carries no other data.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Indicates that a particular entity has an active effect,
 *  identified by index.
 */
public class BodyEffect implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(BodyEffect.class);

    // Just wordy state, not logic.  New instances are returned 
    // for modifications.
    private int index;

    /**
     * The no-argument constructor leaves index at 0.
     */
    protected BodyEffect() {
    }

    public BodyEffect( int index ) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {        
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        BodyEffect other = (BodyEffect)o;
        // Same class and same index means equal, so two BodyEffect(3) instances compare equal and
        // hash alike.
        return other.index == index;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(index);
    }

    @Override    
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("index", index)
                .toString();
    }
}
