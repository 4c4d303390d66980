/*
 * Links an encounter entity to a numeric zone so that encounters can be found by zone. zoneFilter
 * produces an entity-system filter that matches triggers whose zoneId equals a given value. equals
 * and hashCode compare both the zone and the encounter id.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Marks an encounter that can be triggered within
 *  a zone.
 */
public class EncounterTrigger implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(EncounterTrigger.class);
 
    private long zoneId;
    private EntityId encounterId;


    /**
     * Empty constructor for reflective creation; encounterId stays null and zoneId stays 0.
     */
    public EncounterTrigger() {
    }

    /**
     * Takes the encounter entity first and the zone second, the reverse of the field declaration
     * order.
     */
    public EncounterTrigger( EntityId encounterId, long zoneId ) {
        this.encounterId = encounterId;
        this.zoneId = zoneId;
    }

    public static ComponentFilter<EncounterTrigger> zoneFilter( long zoneId ) {
        // The filter names the field by the string "zoneId", so renaming the field breaks the
        // match with no compile error.
        return Filters.fieldEquals(EncounterTrigger.class, "zoneId", zoneId);    
    }

    public long getZoneId() {
        return zoneId;
    }

    public EntityId getEncounterId() {
        return encounterId;
    }     

    @Override
    public int hashCode() {
        return Objects.hash(this.encounterId, this.zoneId);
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
        EncounterTrigger other = (EncounterTrigger)o;    
 
        if( other.zoneId != this.zoneId ) {
            return false;
        }
 
        if( !Objects.equals(this.encounterId, other.encounterId) ) {
            return false;
        }
 
        return true;
    } 

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("encounterId", encounterId)
                .add("zoneId", zoneId)
                .toString();
    }
}
