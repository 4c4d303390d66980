/*
 * Describes a claim in a persistent component fixed at construction; a claim's parent id leads to
 * the claim that encloses it.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The kind of a claim and its level.  A claim may lie inside a parent claim;
 *  the parent is null for a top-level claim.
 */
public class ClaimType implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClaimType.class);

    /**
     * The only type constant defined here; createStandard uses it.
     */
    public static final byte TYPE_STANDARD = 0;

    /**
     * Type and level are bytes, so a larger value passed with a cast wraps, for example (byte)200
     * becomes -56.
     */
    private byte type;
    private byte level;
    private EntityId parent;

    private ClaimType() {
    }

    public ClaimType( byte type, byte level, EntityId parent ) {
        this.type = type;
        this.level = level;
        this.parent = parent;
    }

    public static ClaimType createStandard( byte level, EntityId parent ) {
        return new ClaimType(TYPE_STANDARD, level, parent);
    }

    public byte getType() {
        return type;
    }

    public byte getLevel() {
        return level;
    }

    public EntityId getParent() {
        return parent;
    }

    @Override
    public String toString() {
        // omitNullValues drops the parent entry for a top-level claim, so only type and level are
        // printed.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .omitNullValues()
                .add("type", type)
                .add("level", level)
                .add("parent", parent)
                .toString();
    }
}
