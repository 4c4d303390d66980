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
 *  A way to track a certain type of entity attached to
 *  a target.  For instance, if a person were
 *  carrying silver coins then a SubstanceCounter component
 *  could use a person as a target and the string "Silver"
 *  as the substance and store the count of silver coins
 *  in 'amount'.  The actual coins themselves are not represented
 *  as individual EntityComponents.
 *
 */
public class SubstanceCounter implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(SubstanceCounter.class);

    // Tolerance used when comparing amounts.
    private static final double EPSILON = 0.000001;

    private EntityId target;
    private int typeId;
    private double amount;
    private double max;

    private SubstanceCounter() {
    }

    public SubstanceCounter( EntityId target, int typeId, double amount, double max ) {
        this.target = target;
        this.typeId = typeId;
        this.amount = amount;
        this.max = max;
    }

    /**
     *  Creates a SubstanceCounter object using the typeName to set
     *  the internal id.  If no id has already been assigned
     *  to the type name then a new one is generated so this
     *  method should be called only from within a controlled
     *  systemwide context like a specific map entity parser.
     */
    public static SubstanceCounter create( EntityId target, String typeName, double amount, double max, EntityData ed ) {
        // Looks up the name first, and registers a new string id only when the result is negative.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new SubstanceCounter(target, id, amount, max);
    }

    public static ComponentFilter<SubstanceCounter> targetFilter( EntityId target ) {
        return Filters.fieldEquals(SubstanceCounter.class, "target", target);
    }

    public static ComponentFilter<SubstanceCounter> typeFilter( EntityId target, int typeId ) {
        ComponentFilter<SubstanceCounter> targetFilter = targetFilter(target);
        ComponentFilter<SubstanceCounter> typeFilter = Filters.fieldEquals(SubstanceCounter.class, "typeId", typeId);
        // Both the target and the type must match.
        return Filters.and(SubstanceCounter.class, targetFilter, typeFilter);
    }

    public static ComponentFilter<SubstanceCounter> typeNameFilter( EntityId target, String typeName, EntityData ed ) {

        // A filter built for a type name that has never been seen still registers the name in the
        // string table.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }

        return typeFilter(target, id);
    }

    /**
     *  Returns a new SubstanceCounter component with the specified
     *  updated amount.
     *  @throws IllegalArgumentException if amount exceeds max.
     */
    public SubstanceCounter changeAmount( double amount ) {
        // Only the upper bound is checked. Negative amounts and NaN pass, because NaN > max is
        // false.
        if( amount > max ) {
            throw new IllegalArgumentException("Amount:" + amount + " exceeds max:" + max);
        }
        // Components are replaced rather than changed in place, so the new amount reaches the
        // entity system only when this new component is set on the entity.
        return new SubstanceCounter(target, typeId, amount, max);
    }

    public EntityId getTarget() {
        return target;
    }

    public String getTypeName( EntityData ed ) {
        if( typeId == -1 ) return null;

        return ed.getStrings().getString(typeId);
    }

    public int getTypeId() {
        return typeId;
    }

    public double getAmount() {
        return amount;
    }

    public double getMax() {
        return max;
    }

    @Override
    public int hashCode() {
        // The amount is left out because equals tolerates small differences in it.
        return Objects.hash(target, typeId, max);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        SubstanceCounter other = (SubstanceCounter)o;
        if( !Objects.equals(target, other.target) ) return false;
        if( typeId != other.typeId ) return false;
        // Amounts within 0.000001 of each other count as equal.
        if( Math.abs(amount - other.amount) > EPSILON ) return false;
        if( max != other.max ) return false;
        return true;
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public String toString( EntityData ed ) {
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("target", target)
                    .add("typeId", s)
                    .add("amount", amount)
                    .add("max", max)
                    .toString();
    }
}
