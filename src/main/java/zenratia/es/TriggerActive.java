/*
 * A transient component that records one activator entity's state against one trigger entity:
 * approaching, entered or exited. Instances are not changed in place, and updateType yields a copy
 * with a new state. The static filters select components by activator, by trigger or by both.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Notes that the given activator entity is approaching, has entered
 *  or has exited the given trigger.
 *
 */
public class TriggerActive implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(TriggerActive.class);

    /**
     * The three states are kept in declaration order.
     */
    public static enum Type {
        Approaching,
        Entered,
        Exited;
    }

    private EntityId activator;
    private EntityId trigger;
    private Type type;

    private TriggerActive() {
    }

    public TriggerActive( EntityId activator, EntityId trigger, Type type ) {
        this.activator = activator;
        this.trigger = trigger;
        this.type = type;
    }

    /**
     *  Returns a new TriggerActive with the type updated.
     */
    public TriggerActive updateType( Type type ) {
        // Activator and trigger are carried over unchanged, and only the state is replaced on the
        // new instance.
        return new TriggerActive(activator, trigger, type);
    }

    public static ComponentFilter<TriggerActive> filter( EntityId activator, EntityId trigger ) {
        ComponentFilter<TriggerActive> activatorFilter = activatorFilter(activator);
        ComponentFilter<TriggerActive> triggerFilter = triggerFilter(trigger);
        // This combines the two field filters with and, so a component matches only when both its
        // activator and its trigger equal the given ids.
        return Filters.and(TriggerActive.class, activatorFilter, triggerFilter);
    }

    public static ComponentFilter<TriggerActive> triggerFilter( EntityId trigger ) {
        // The string names the field to compare, so it must match the field name trigger exactly,
        // as "activator" must below.
        return Filters.fieldEquals(TriggerActive.class, "trigger", trigger);
    }

    public static ComponentFilter<TriggerActive> activatorFilter( EntityId activator ) {
        return Filters.fieldEquals(TriggerActive.class, "activator", activator);
    }

    public EntityId getActivator() {
        return activator;
    }

    public EntityId getTrigger() {
        return trigger;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("activator", activator)
                    .add("trigger", trigger)
                    .add("type", type)
                    .toString();
    }
}
