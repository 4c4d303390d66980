/*
 * Sets how strongly one named morph applies to a target entity, stored as a verb string id plus a
 * double mix. create and the verb filter turn the verb text into an id through the entity data's
 * string table, adding it when missing, and getVerbString maps the id back. filter can select all
 * morphs on a target or only the one for a given verb. changeMix returns a new instance with the
 * same target and verb.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A morph is used to affect the visuals of an entity.
 *  The morphable part of the target entity is described
 *  by an integer string id (the verb) and a mix value.
 */
public class Morph implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(Morph.class);
 
    private EntityId target;
    private int verbId;
    private double mix;

    /**
     * Protected empty constructor for reflective creation; target stays null, and verbId and mix
     * stay 0.
     */
    protected Morph() {
    }

    public Morph( EntityId target, int verbId, double mix ) {
        this.target = target;
        this.verbId = verbId;
        this.mix = mix;
    }

    public static Morph create( EntityId target, String verb, double mix, EntityData ed ) {
        // A negative id means the verb is not yet in the table; passing true adds it and returns
        // the new id.
        int id = ed.getStrings().getStringId(verb, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(verb, true); 
        }
        return new Morph(target, id, mix);
    }

    public Morph changeMix( double mix ) {
        return new Morph( target, verbId, mix );
    }

    public static ComponentFilter<Morph> filter( EntityId target ) {
        return Filters.fieldEquals(Morph.class, "target", target);    
    }

    /**
     * Combines a target match with a verbId match, so the result holds only morphs of that verb on
     * that target. The verb is registered if it is new.
     */
    public static ComponentFilter<Morph> filter( EntityId target, String verb, EntityData ed ) {
        int id = ed.getStrings().getStringId(verb, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(verb, true); 
        }
        ComponentFilter<Morph> targetFilter = Filters.fieldEquals(Morph.class, "target", target);
        ComponentFilter<Morph> verbFilter = Filters.fieldEquals(Morph.class, "verbId", id);
        return Filters.and(Morph.class, targetFilter, verbFilter);
    }

    public EntityId getTarget() {
        return target;
    }

    public int getVerbId() {
        return verbId;
    }

    public String getVerbString( EntityData ed ) {
        // An id of -1 is taken as no verb and gives null.
        if( verbId == -1 )
            return null;
        return ed.getStrings().getString(verbId);
    }

    public double getMix() {
        return mix;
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
        Morph other = (Morph)o;    
 
        if( !Objects.equals(this.target, other.target) ) {
            return false;
        }    
        if( other.verbId != this.verbId ) {
            return false;
        }    
        // Mix is compared exactly, so 0.5 and 0.50000001 count as different morphs.
        if( other.mix != this.mix ) {
            return false;
        }
        return true;
    } 

    @Override
    public int hashCode() {
        return Objects.hash(this.target, this.verbId, this.mix);
    }

    @Override
    public String toString() {
        return toString((EntityData)null);
    }

    public String toString( EntityData ed ) {
        String s = ed == null ? String.valueOf(verbId) : getVerbString(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("target", target)
                .add("verb", s)
                .add("mix", mix)
                .toString();
    }
}
