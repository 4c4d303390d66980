/*
 * Works as an immutable value key. equals and hashCode both combine the type and the number, so
 * ids with the same number but different types stay distinct in maps and sets. New ids are made
 * only through create.
 */
package zenratia.world.tile;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;

/**
 * The id of a feature: its type and a number unique within that type.
 */
public final class FeatureId<T> implements Serializable {

    private static final long serialVersionUID = 42;

    private final Class<T> type;
    private final long id;

    private FeatureId( Class<T> type, long id ) {
        this.type = type;
        this.id = id;
    }

    public static <T> FeatureId<T> create( Class<T> type, long id ) {
        return new FeatureId<>(type, id);
    }

    public Class<T> getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false.
        if( !(o instanceof FeatureId) ) {
            return false;
        }
        FeatureId<?> other = (FeatureId<?>)o;
        return id == other.id && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the class name rather than the Class object, so the hash does not depend on an
        // identity hash. Equal types have equal names, which keeps this in line with equals.
        return Objects.hash(type.getName(), id);
    }

    @Override
    public String toString() {
        // %08x prints the number in hex, padded to at least eight digits. A negative long prints
        // all sixteen digits of its two's complement.
        return MoreObjects.toStringHelper(this)
                .add("type", type.getSimpleName())
                .add("id", String.format("%08x", id))
                .toString();
    }
}
