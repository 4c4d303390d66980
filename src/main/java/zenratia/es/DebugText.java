package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Debug text that the client shows over an entity, for example an agent's
 *  current state.  The text may be null for none.
 */
public class DebugText implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(DebugText.class);

    /**
     * Unlike the other components in this package, this one is not a PersistentComponent.
     */
    private String text;

    private DebugText() {
    }

    public DebugText( String text ) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        DebugText other = (DebugText)o;
        // Objects.equals treats two null texts as equal, so two components without text compare
        // equal; hashCode() gives 0 for null.
        return Objects.equals(other.text, text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("text", text)
                .toString();
    }
}
