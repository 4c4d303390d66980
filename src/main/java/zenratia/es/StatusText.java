/*
 * A non-persistent component that carries a short text to show, with a type code, a start time and
 * a duration. The constructor packs the type into a byte and rejects values that do not fit.
 * Equality and hashing cover all four fields.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.StringType;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A simple component that tells the client to display some status text
 *  for the given duration.
 *
 */
public class StatusText implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(StatusText.class);

    /**
     * These type codes are passed as int and stored as a byte.
     */
    public static final int TYPE_SOUND = 0;
    public static final int TYPE_DAMAGE = 1;

    @StringType(maxLength=80)
    private byte type;
    private String text;
    private long startTime;
    private double duration;

    public StatusText() {
    }

    public StatusText( int type, String text, long startTime, double duration ) {
        // The narrowing cast is then compared with the original. For example, 300 narrows to 44,
        // and 44 != 300, so it throws. Values from -128 to 127, including negatives, pass through
        // unchanged.
        this.type = (byte)type;
        if( this.type != type ) {
            throw new IllegalArgumentException("type cannot be more than 8 bits");
        }
        this.text = text;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        // The stored byte is widened back to int with its sign kept.
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getDuration() {
        return duration;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        StatusText other = (StatusText)o;
        if( other.type != type ) return false;
        if( other.startTime != startTime ) return false;
        // Duration is compared exactly with no tolerance, so values that differ by rounding are
        // not equal.
        if( other.duration != duration ) return false;
        if( !Objects.equals(other.text, text) ) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, startTime, duration, text);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("type", type)
                    .add("text", text)
                    .add("startTime", startTime)
                    .add("duration", duration)
                    .toString();
    }
}
