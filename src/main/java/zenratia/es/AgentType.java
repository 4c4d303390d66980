/*
 * Entity component pairing an agent type, stored as an EntityData string id, with a level byte.
 * Instances are immutable: changes return new instances, and levelFilter selects entities by
 * level.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

/**
 *  Defines the type and level of an agent.
 */
public class AgentType implements EntityComponent, PersistentComponent {

    public static final int LEVEL_HIGH = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_PASSIVE = 2;

    private int typeId;
    /**
     * Held as a byte, so levels outside -128..127 wrap when the constructor casts them.
     */
    private byte level;
 
    private AgentType() {
    }

    public AgentType( int typeId, int level ) {
        this.typeId = typeId;
        this.level = (byte)level;
    }

    public static ComponentFilter<AgentType> levelFilter( int level ) {
        // The value is cast to byte to match the stored field's type, since a boxed Integer would
        // not equal a boxed Byte.
        return Filters.fieldEquals(AgentType.class, "level", (byte)level);
    }

    public static AgentType create( String typeName, int level, EntityData ed ) {
        // Look up the existing string first without creating it.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            // Just create it then
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new AgentType(id, level);
    }

    /**
     * Returns a new component with the same type id; this instance is unchanged.
     */
    public AgentType changeLevel( int level ) {
        return new AgentType(typeId, level);
    }
    
    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        // A type id of -1 means there is no type name, and null is returned.
        if( typeId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(typeId);
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {        
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {        
            return false;
        }
        AgentType other = (AgentType)o;
        if( other.typeId != typeId ) {
            return false;
        }
        if( other.level != level ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId, level);
    }

    @Override 
    public String toString() {
        return toString(null);
    }

    public String toString( EntityData ed ) {
        // Without EntityData the numeric id is printed; with it, the resolved name is printed.
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("typeId", s)
                .add("level", level)
                .toString();
    }
}
