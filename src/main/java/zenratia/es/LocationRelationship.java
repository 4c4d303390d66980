/*
 * Records a typed relationship from a source entity to an optional target entity, tied to a 3D
 * location. The type is stored as an id in the entity data's string table. create and the string
 * typeFilter look the name up and add it when missing, while getType maps the id back.
 * sourceFilter and typeFilter build entity-system queries on the indexed source field, optionally
 * narrowed by type, and getAdjacent walks from one end of the relationship to the other. Unlike
 * the other components here, it does not override equals or hashCode, so instances compare by
 * identity.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.IndexedField;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A typed relationship between a source entity and an optional
 *  target entity at a specific location.
 */
public class LocationRelationship implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(LocationRelationship.class);
 
    /**
     * Marks source for indexing in the entity system; the source-based filters below query on it.
     */
    @IndexedField
    private EntityId source;
    private EntityId target;
    private Vec3d location;
    private int typeId;

    /**
     * Private empty constructor for reflective creation only, so code outside the class must
     * supply all four values.
     */
    private LocationRelationship() {
    }

    public LocationRelationship( EntityId source, EntityId target, Vec3d location, int typeId ) {
        this.source = source;
        this.target = target;
        this.location = location;
        this.typeId = typeId;
    }

    public static ComponentFilter<LocationRelationship> sourceFilter( EntityId source ) {
        return Filters.fieldEquals(LocationRelationship.class, "source", source);    
    }

    /**
     * Both conditions must hold: a relationship matches only when it has this source and this
     * numeric type id.
     */
    public static ComponentFilter<LocationRelationship> typeFilter( EntityId source, int typeId ) {
        ComponentFilter<LocationRelationship> sourceFilter = Filters.fieldEquals(LocationRelationship.class, "source", source);
        ComponentFilter<LocationRelationship> typeFilter = Filters.fieldEquals(LocationRelationship.class, "typeId", typeId);
        return Filters.and(LocationRelationship.class, sourceFilter, typeFilter);
    }

    public static ComponentFilter<LocationRelationship> typeFilter( EntityId source, 
                                                                    String type, 
                                                                    EntityData ed ) {
        // A missing name is added to the string table, so filtering by an unused type still
        // creates its entry.
        int id = ed.getStrings().getStringId(type, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(type, true); 
        }
        return typeFilter(source, id);
    }

    public static LocationRelationship create( EntityId source,                                                      
                                               Vec3d location,
                                               String type,
                                               EntityData ed ) {
        // Leaves target null, so getAdjacent from the source gives null.
        return create(source, null, location, type, ed);
    }                                                      

    public static LocationRelationship create( EntityId source, 
                                               EntityId target,
                                               Vec3d location,
                                               String type,
                                               EntityData ed ) {
        int id = ed.getStrings().getStringId(type, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(type, true); 
        }
        return new LocationRelationship(source, target, location, id);
    }

    public EntityId getSource() {
        return source;
    }

    public EntityId getTarget() {
        return target;
    }

    public Vec3d getLocation() {
        return location;
    }

    /**
     * Compares raw ids rather than EntityId equality. Returns the opposite end of the
     * relationship, or null when start is at neither end. Throws if start is null.
     */
    public EntityId getAdjacent( EntityId start ) {
        // With source 5 and target 9, a start of 9 returns 5, a start of 5 returns 9 and a start
        // of 7 returns null. The target check comes first and is skipped when target is null.
        if( target != null && start.getId() == target.getId() )
            return source;
        if( start.getId() == source.getId() )
            return target;
        return null;     
    }

    public int getTypeId() {
        return typeId;
    }

    public String getType( EntityData ed ) {
        // An id of -1 stands for no type and gives null.
        if( typeId == -1 )
            return null;
        return ed.getStrings().getString(typeId);
    }

    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * Shows the type by name when ed is given, else by id.
     */
    public String toString( EntityData ed ) {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName());
        if( ed == null ) {
            helper.add("typeId", typeId);
        } else {
            helper.add("type", getType(ed));
        }
        return helper.add("source", source)
                .add("target", target)
                .add("location", location)
                .toString();
    }
}
