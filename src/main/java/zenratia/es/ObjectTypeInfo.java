package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The type of an object, stored as the id of its type name.
 * 
 */
public class ObjectTypeInfo implements EntityComponent, PersistentComponent {

    /**
     * Each entity component declares its own static logger, even where this class never logs
     * anything itself.
     */
    static Logger log = LoggerFactory.getLogger(ObjectTypeInfo.class);

    private int typeId;

    public ObjectTypeInfo() {
    }

    public ObjectTypeInfo( int typeId ) {
        this.typeId = typeId;
    }

    /**
     *  Creates an info object using the typeName to set
     *  the internal id.  If no id has already been assigned
     *  to the type name then a new one is generated so this
     *  method should be called only from within a controlled
     *  systemwide context like a specific map entity parser.
     */
    public static ObjectTypeInfo create( String typeName, EntityData ed ) {
        // Any string not yet known is registered, so every call with a new name grows the shared
        // string table.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new ObjectTypeInfo(id);
    }

    public static ComponentFilter<ObjectTypeInfo> typeFilter( String typeName, EntityData ed ) {

        // A filter for a type name that has never been seen still registers that name. The
        // resulting filter then matches nothing until some entity uses that type.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }

        // The field name must match the private field typeId exactly, because the filter finds the
        // field by that name.
        return Filters.fieldEquals(ObjectTypeInfo.class, "typeId", id);
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        // -1 is treated as the "no type" marker and yields null.
        if( typeId == -1 ) return null;

        return ed.getStrings().getString(typeId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        ObjectTypeInfo other = (ObjectTypeInfo)o;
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
        // Without an EntityData only the numeric id can be shown, so toString() always prints the
        // number.
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("typeId", s).toString();
    }
}
