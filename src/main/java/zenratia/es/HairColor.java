/*
 * Keeps a character's hair color as one packed int in a persistent component, with value equality,
 * so two components with the same color compare equal.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The hair color of a character as an ARGB int.
 */
public class HairColor implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(HairColor.class);

    /**
     * Alpha is the top byte, then red, green and blue, so opaque red is 0xFFFF0000.
     */
    private int colorArgb;

    private HairColor() {
    }

    public HairColor( int colorArgb ) {
        this.colorArgb = colorArgb;
    }

    public int getColorArgb() {
        return colorArgb;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        HairColor other = (HairColor)o;
        return other.colorArgb == colorArgb;
    }

    @Override
    public int hashCode() {
        return Objects.hash(colorArgb);
    }

    @Override
    public String toString() {
        // Printed as eight hex digits with leading zeros, so an opaque color such as 0xFF00FF00
        // shows as ff00ff00, not as a negative decimal.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("colorArgb", String.format("%08x", colorArgb))
                .toString();
    }
}
