/*
 * Holds a behavior and an optional name that appears only in toString, where null fields are left
 * out.
 */
package zenratia.sim.ai;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Pairs a behavior with an optional debug name.  IGNORE
 *  is a reaction that has no behavior.
 *
 */
public class Reaction {

    static Logger log = LoggerFactory.getLogger(Reaction.class);

    /**
     * Shared instance whose behavior is null.
     */
    public static final Reaction IGNORE = new Reaction(null);

    private Behavior behavior;
    private String debugName;

    public Reaction( Behavior behavior ) {
        this(null, behavior);
    }

    public Reaction( String debugName, Behavior behavior ) {
        this.debugName = debugName;
        this.behavior = behavior;
    }

    /**
     * Sets the name on this instance and returns it for chaining; called on the shared IGNORE, it
     * renames that one object for every user.
     */
    public Reaction debugName( String debugName ) {
        this.debugName = debugName;
        return this;
    }

    public Behavior getBehavior() {
        return behavior;
    }

    public String getDebugName() {
        return debugName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .omitNullValues()
                .add("debugName", debugName)
                .add("behavior", behavior)
                .toString();
    }
}
