/*
 * Entity component recording a directed relationship between two character entities, with a level,
 * a type and the game time of its last update. The static filters find relationships by source, by
 * target, by either end or by both, and getAdjacent walks from one end to the other.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.IndexedField;
import com.simsilica.es.PersistentComponent;

import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterRelationship implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(CharacterRelationship.class);

    /**
     * Both endpoints are indexed fields, and these are the fields the source and target filters
     * query.
     */
    @IndexedField
    private EntityId source;
    @IndexedField
    private EntityId target;
    /**
     * Level and type are held as bytes, so values outside -128..127 wrap when the constructor
     * casts them.
     */
    private byte level;
    private byte type;
    /**
     * Raw game time; getUpdatedTime wraps it in a new WorldTime on each call.
     */
    private double updatedTime;

    private CharacterRelationship() {
    }

    public CharacterRelationship( EntityId source, EntityId target, int level, int type, double updatedTime ) {
        this.source = source;
        this.target = target;
        this.level = (byte)level;
        this.type = (byte)type;
        this.updatedTime = updatedTime;
    }

    public CharacterRelationship( EntityId source, EntityId target, int level, int type, WorldTime updatedTime ) {
        this(source, target, level, type, updatedTime.getGameTime());
    }

    public static ComponentFilter<CharacterRelationship> sourceFilter( EntityId source ) {
        return Filters.fieldEquals(CharacterRelationship.class, "source", source);
    }
 
    public static ComponentFilter<CharacterRelationship> targetFilter( EntityId target ) {
        return Filters.fieldEquals(CharacterRelationship.class, "target", target);
    }

    // Either has to match.
    public static ComponentFilter<CharacterRelationship> connectionFilter( EntityId sourceOrTarget ) {
        return Filters.or(CharacterRelationship.class, sourceFilter(sourceOrTarget), targetFilter(sourceOrTarget));
    }    

    // Both have to match
    public static ComponentFilter<CharacterRelationship> linkFilter( EntityId source, EntityId target ) {
        // Direction matters: linkFilter(a, b) will not match a relationship stored with source b
        // and target a.
        return Filters.and(CharacterRelationship.class, sourceFilter(source), targetFilter(target));
    }
 
    /**
     * Keeps source and target and replaces level, type and time with the given values.
     */
    public CharacterRelationship updateLevel( int level, int type, WorldTime updatedTime ) {
        return new CharacterRelationship(source, target, level, type, updatedTime);
    }

    public EntityId getSource() {
        return source;
    }

    public EntityId getTarget() {
        return target;
    }

    public EntityId getAdjacent( EntityId start ) {
        // Ids are compared as numbers, not by object identity; if source and target are the same
        // entity, source is returned.
        if( start.getId() == target.getId() ) {
            return source;
        }
        if( start.getId() == source.getId() ) {
            return target;
        }
        // Null when start is neither endpoint.
        return null;
    }
 
    public int getLevel() {
        return level;
    }
  
    public int getType() {
        return type;
    }
 
    public WorldTime getUpdatedTime() {
        return new WorldTime(updatedTime);
    } 

    @Override   
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("source", source)
                .add("target", target)
                .add("level", level)
                .add("type", type)
                .add("updatedTime", getUpdatedTime())
                .toString();
    }    
}
