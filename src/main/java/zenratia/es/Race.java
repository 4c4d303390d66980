package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  General race category of an entity, stored as the id of its name.
 *
 */
public class Race implements EntityComponent, PersistentComponent {

    /**
     * Each entity component declares its own static logger, even where this class never logs
     * anything itself.
     */
    static Logger log = LoggerFactory.getLogger(Race.class);

    private int typeId;

    protected Race() {
    }

    public Race( int typeId ) {
        this.typeId = typeId;
    }

    /**
     *  Creates a Race object using the typeName to set
     *  the internal id.  If no id has already been assigned
     *  to the type name then a new one is generated so this
     *  method should be called only from within a controlled
     *  systemwide context like a specific map entity parser.
     */
    public static Race create( String typeName, EntityData ed ) {
        // The lookup is done first without creating, and a new string id is registered only when
        // the result is negative.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new Race(id);
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        // -1 is treated as the "no race" marker and yields null rather than a string lookup.
        if( typeId == -1 ) return null;

        return ed.getStrings().getString(typeId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        Race other = (Race)o;
        return other.typeId == typeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId);
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public String toString( EntityData ed ) {
        // Only the numeric id is shown unless an EntityData is passed to resolve the name.
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("typeId", s).toString();
    }
}
