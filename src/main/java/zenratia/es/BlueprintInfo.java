/*
 * Immutable entity component giving a blueprint its parent, name and integer offset, plus a
 * last-modified time. Change methods return new instances stamped with the current time, and
 * parentFilter selects the children of one parent.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringType;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds parent, name, and offset information for a blueprint.
 */
public class BlueprintInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(BlueprintInfo.class);

    // Just wordy state, not logic.  New instances are returned 
    // for modifications.
    private EntityId parent;
    /**
     * Declares a 40-character bound for the stored name.
     */
    @StringType(maxLength=40)
    private String name;
    /**
     * Integer 3D offset, held as a private copy taken at construction.
     */
    private Vec3i offset;
    private long lastModified;

    /**
     * Leaves offset null, unlike the other constructors.
     */
    public BlueprintInfo() {
    }

    public BlueprintInfo( EntityId parent, String name, Vec3i offset ) {
        // Uses the current wall-clock time in milliseconds as lastModified.
        this(parent, name, offset, System.currentTimeMillis());
    }

    public BlueprintInfo( EntityId parent, String name, Vec3i offset, long lastModified ) {
        this.parent = parent;
        this.name = name;
        // Cloning keeps later changes to the caller's vector from altering this component; a null
        // offset throws here.
        this.offset = offset.clone();
        this.lastModified = lastModified;
    } 

    public static ComponentFilter<BlueprintInfo> parentFilter( EntityId parent ) {
        return Filters.fieldEquals(BlueprintInfo.class, "parent", parent); 
    }

    public BlueprintInfo changeOffset( Vec3i offset ) {
        // Every change method, changeOffset included, builds through the three-argument
        // constructor, so the offset is cloned again and the timestamp is reset to now.
        return new BlueprintInfo(parent, name, offset);
    }

    public BlueprintInfo changeName( String name ) {
        return new BlueprintInfo(parent, name, offset);
    }

    public BlueprintInfo changeParent( EntityId parent ) {
        return new BlueprintInfo(parent, name, offset);
    }

    /**
     * Keeps parent, name and offset, and only moves the timestamp to the current time.
     */
    public BlueprintInfo changeLastModified() {
        return new BlueprintInfo(parent, name, offset);
    }

    public EntityId getParent() {
        return parent;
    }
    
    public String getName() {
        return name;
    }

    public Vec3i getOffset() {
        // Returns the held vector itself, not a copy.
        return offset;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {        
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        BlueprintInfo other = (BlueprintInfo)o;
        if( !Objects.equals(parent, other.parent) ) {
            return false;
        }
        if( !Objects.equals(name, other.name) ) {
            return false;
        }
        // The offset is compared by value through its equals; the timestamp also takes part, so
        // copies made at different times are unequal.
        if( !Objects.equals(offset, other.offset) ) {
            return false;
        }
        if( other.lastModified != lastModified ) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(parent, name, offset, lastModified);
    }

    @Override    
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("parent", parent)
                .add("name", name)
                .add("offset", offset)
                .add("lastModified", lastModified)
                .toString();
    }
}
