/*
 * Ties a source entity to a target entity under a type whose name is held as an id in the entity
 * data's string table. create and filter translate a type name into that id, adding the name to
 * the table when it is not yet there. Because of this, even looking up a link type that has never
 * been used registers it. getTypeName and toString(EntityData) turn the id back into text; without
 * an EntityData the raw id is shown.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Used to represent a generic relationship between two
 *  entities that is simpler than the LocationRelationship.
 */
public class EntityLink implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(EntityLink.class);
 
    private EntityId source;
    private EntityId target;
    private int typeId;

    public EntityLink() {
    }

    public EntityLink( EntityId source, EntityId target, int typeId ) {
        this.source = source;
        this.target = target;
        this.typeId = typeId;
    }

    /**
     * Each non-null argument adds one field-equality condition, and all of them are joined with
     * and. For example, a type name with a null source and a non-null target gives a typeId match
     * plus a target match. Field names are given as strings, so they must stay in step with the
     * declared fields.
     */
    public static ComponentFilter<EntityLink> filter( String typeName, 
                                                      EntityId source, 
                                                      EntityId target,
                                                      EntityData ed ) {
        List<ComponentFilter<EntityLink>> filters = new ArrayList<>();
        if( typeName != null ) {
            // A negative result means the name is absent; the second call, with true, creates the
            // entry and returns its new id.
            int id = ed.getStrings().getStringId(typeName, false);
            if( id < 0 ) {
                id = ed.getStrings().getStringId(typeName, true); 
            }
            filters.add(Filters.fieldEquals(EntityLink.class, "typeId", id));    
        }
        if( source != null ) {
            filters.add(Filters.fieldEquals(EntityLink.class, "source", source));
        }
        if( target != null ) {
            filters.add(Filters.fieldEquals(EntityLink.class, "target", target));
        }
        return Filters.and(EntityLink.class, filters.toArray(new ComponentFilter[0]));   
    }

    public static EntityLink create( EntityId source, 
                                     EntityId target, 
                                     String typeName,
                                     EntityData ed ) {
        // Uses the same lookup-then-create as filter, so every created link carries an id present
        // in the string table.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true); 
        }
        return new EntityLink(source, target, id);
    }

    public EntityId getSource() {
        return source;
    }

    public EntityId getTarget() {
        return target;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        // An id of -1 is treated as no type and gives null before the string table is consulted.
        if( typeId == -1 )
            return null;
        return ed.getStrings().getString(typeId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        } else if( o == null ) {
            return false;
        } else if( o.getClass() != getClass() ) {
            return false;
        }    
        EntityLink other = (EntityLink)o;    
 
        if( other.typeId != this.typeId ) {
            return false;
        }    
        if( !Objects.equals(this.source, other.source) ) {
            return false;
        }    
        if( !Objects.equals(this.target, other.target) ) {
            return false;
        }
 
        return true;
    } 

    @Override
    public int hashCode() {
        return Objects.hash(this.source, this.target, this.typeId);
    }

    @Override
    public String toString() {
        return toString((EntityData)null);
    }

    public String toString( EntityData ed ) {
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("source", source)
                .add("target", target)
                .add("typeId", s)
                .toString();
    }
}
