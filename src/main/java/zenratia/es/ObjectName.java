/*
 * Names an entity by an int id into the entity data's string table rather than by the text itself.
 * create turns a string into that id, adding the string when it is absent, and getName turns the
 * id back through the same EntityData. Equality and hashing use only the id.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The displayed name of an object, like "Claim Area", stored as the id of
 *  the name string.
 */
public class ObjectName implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectName.class);

    private int nameId;

    private ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    /**
     *  Creates the name, registering the string if it is new.
     */
    public static ObjectName create( String name, EntityData ed ) {
        // The lookup with false only finds; a negative id means the string is not in the table
        // yet, so the second call with true adds it.
        int id = ed.getStrings().getStringId(name, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(name, true);
        }
        return new ObjectName(id);
    }

    public String getName( EntityData ed ) {
        // An id of -1 reads as no name and skips the table lookup.
        if( nameId == -1 ) return null;
        return ed.getStrings().getString(nameId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        ObjectName other = (ObjectName)o;
        return other.nameId == nameId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nameId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("nameId", nameId).toString();
    }
}
