/*
 * Immutable entity component that carries a body type as an EntityData string id; it is created
 * from a name and resolved back to a name on demand.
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
 *  Just holds a type-id, stored as an EntityData string id.
 */
public class BodyType implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(BodyType.class);

    private int typeId;
 
    protected BodyType() {
    }

    public BodyType( int typeId ) {
        this.typeId = typeId;
    }

    /**
     * Queries the string table without adding the name first, and adds it only when the lookup
     * returns a negative id; either way the component holds the table's id.
     */
    public static BodyType create( String typeName, EntityData ed ) {
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            // Just create it then
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new BodyType(id);
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        // -1 stands for no type and returns null without touching the string table.
        if( typeId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(typeId);
    }
 
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {        
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {        
            return false;
        }
        BodyType other = (BodyType)o;
        // Compares ids only, so two components created from the same name through the same
        // EntityData are equal.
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
        // With no EntityData the raw id is shown, e.g. "BodyType{typeId=5}".
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("typeId", s)
                .toString();
    }
}
