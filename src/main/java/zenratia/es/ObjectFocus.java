/*
 * A focus reference from one entity to one target, packed into a type byte and a long id, where
 * the id is an entity id, a block type or a string-table id depending on the type. The factory
 * methods build each kind. The isX checks and getters read it back. The string form needs the same
 * EntityData for creating and resolving the id.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tells the system that the associated entity has taken focus of
 *  the referenced object: an entity, a block type or a string value.
 *
 */
public class ObjectFocus implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(ObjectFocus.class);

    /**
     * These are the only type values the factories produce. isEntity, isBlockType and toString
     * compare the stored byte against them.
     */
    public static final byte TYPE_ENTITY = 0;
    public static final byte TYPE_BLOCK = 1;
    public static final byte TYPE_STRING = 2;

    private byte type;
    private long id;

    /**
     * Fields left at their defaults read as type 0 with id 0, which isEntity treats as an entity
     * focus.
     */
    private ObjectFocus() {
    }

    public ObjectFocus( byte type, long id ) {
        this.type = type;
        this.id = id;
    }

    /**
     *  Utility method to focus on an entity using the correct
     *  id value.
     */
    public static ObjectFocus entity( EntityId target ) {
        return new ObjectFocus(TYPE_ENTITY, target.getId());
    }

    public static ObjectFocus blockType( int blockType ) {
        return new ObjectFocus(TYPE_BLOCK, blockType);
    }

    public static ObjectFocus stringValue( String value, EntityData ed ) {
        // This first looks the string up without registering it. A negative result means it is not
        // yet known, so the second call registers it and returns a new id.
        int id = ed.getStrings().getStringId(value, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(value, true);
        }

        return new ObjectFocus(TYPE_STRING, id);
    }

    public int getType() {
        return type;
    }

    /**
     *  Returns the entity id, block type, string id or
     *  other id for the type of focus.
     */
    public long getId() {
        return id;
    }

    public boolean isEntity() {
        return TYPE_ENTITY == type;
    }

    public boolean isBlockType() {
        return TYPE_BLOCK == type;
    }

    public boolean isString() {
        return TYPE_STRING == type;
    }

    public EntityId getEntityId() {
        // Any non-entity focus gives null here rather than an EntityId built from a block or
        // string id.
        return isEntity() ? new EntityId(id) : null;
    }

    public String getString( EntityData ed ) {
        // The type is not checked here, and the long id is narrowed to int for the string-table
        // lookup.
        return ed.getStrings().getString((int)id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        // Comparing classes exactly means a subclass instance is never equal to an ObjectFocus.
        // Type and id must then both match, so block type 5 and entity 5 differ.
        if( o == null || o.getClass() != getClass() ) return false;
        ObjectFocus other = (ObjectFocus)o;
        if( other.type != type ) return false;
        if( other.id != id ) return false;
        return true;
    }

    @Override
    public String toString() {
        switch( type ) {
            case TYPE_ENTITY:
                return getClass().getSimpleName() + "[" + new EntityId(id) + "]";
            case TYPE_BLOCK:
                return getClass().getSimpleName() + "[blockType:" + id + "]";
            // String focuses land here too and print their raw type and id, since resolving the
            // text needs an EntityData.
            default:
                return getClass().getSimpleName() + "[type:" + type + ", id:" + id + "]";
        }
    }
}
