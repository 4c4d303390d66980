/*
 * A persistent component that holds one integer index to select a variation of a skin's base
 * texture. Equality, hashing and the string form use only that index.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A component that affects how the skin is rendered.  Allows
 *  for different variations for the same base texture.
 *
 */
public class SkinVariation implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(SkinVariation.class);

    private int index;

    /**
     * A no-argument form leaves the index at 0.
     */
    protected SkinVariation() {
    }

    public SkinVariation( int index ) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        SkinVariation other = (SkinVariation)o;
        // Two variations are equal only when they are the same class and have the same index,
        // matching hashCode.
        return other.index == index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("index", index).toString();
    }
}
