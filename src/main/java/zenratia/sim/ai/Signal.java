package zenratia.sim.ai;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 *  A typed event delivered to a brain, for example "EnteredView" with the
 *  seen body as its value.  Two signals are equal when their type and value
 *  are equal, which lets the SignalQueue drop duplicates.
 */
public class Signal<T> extends SignalValue {

    /**
     *  Raised by the brain whenever it has nothing else to do.
     */
    public static final Signal<Void> IDLE = new Signal<>("Idle");

    private final String type;

    public Signal( String type ) {
        // The value is null, so all such signals of one type are equal; IDLE is one of them.
        this(type, null);
    }

    public Signal( String type, T value ) {
        super(value);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        // Comparing classes keeps a subclass signal from equalling a plain one with the same type
        // and value.
        if( o == null || o.getClass() != getClass() ) return false;

        // The value's own equals decides; the generic type is not checked.
        Signal other = (Signal)o;
        return Objects.equals(other.type, type) && Objects.equals(other.value(), value());
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal signals have equal hashes.
        return Objects.hash(type, value());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("type", type)
                .add("value", value())
                .toString();
    }
}

/**
 *  Holds the signal's value.  getValue() lives in this non-generic class so that
 *  it keeps its generic form when called on a raw Signal (the handlers registered
 *  through Brain.onSignal see raw signals and assign the value to EntityId or
 *  RigidBody).
 */
abstract class SignalValue {

    private final Object value;

    protected SignalValue( Object value ) {
        this.value = value;
    }

    protected Object value() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V> V getValue() {
        return (V)value;
    }
}
