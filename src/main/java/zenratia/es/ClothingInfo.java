/*
 * Holds a wearable object's persistent component values: a parent entity, a name and a millisecond
 * timestamp of the last change. Instances are not altered after construction. Each change method
 * builds a new instance stamped with the current system time, so the timestamp is refreshed on any
 * change. equals and hashCode include that timestamp, so two instances with the same parent and
 * name but created in different milliseconds compare unequal.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringType;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Component Values for objects that can be worn on
 *  the body.
 */
public class ClothingInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClothingInfo.class);
 
    private EntityId parent;
    /**
     * The annotation sets a 40-character maximum for this string field in the entity system's
     * persistence.
     */
    @StringType(maxLength=40)
    private String name;    
    private long lastModified;

    /**
     * Empty constructor for reflective creation, as FieldSerializer and persistence need; the
     * fields stay null and zero.
     */
    public ClothingInfo() {
    }

    public ClothingInfo( EntityId parent, String name ) {
        this(parent, name, System.currentTimeMillis());
    }

    public ClothingInfo( EntityId parent, String name, long lastModified ) {
        this.parent = parent;
        this.name = name;
        this.lastModified = lastModified;
    }

    /**
     * Drops the old timestamp, because the two-argument constructor restamps with
     * System.currentTimeMillis. For the same reason changeLastModified below is this same copy
     * with nothing else changed.
     */
    public ClothingInfo changeName( String name ) {
        return new ClothingInfo(this.parent, name);
    }

    public ClothingInfo changeParent( EntityId parent ) {
        return new ClothingInfo(parent, this.name);
    }

    public ClothingInfo changeLastModified() {
        return new ClothingInfo(this.parent, this.name);
    }

    public EntityId getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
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
        ClothingInfo other = (ClothingInfo)o;    
 
        if( !Objects.equals(this.parent, other.parent) ) {
            return false;
        }
 
        if( !Objects.equals(this.name, other.name) ) {
            return false;
        }
 
        if( other.lastModified != this.lastModified ) {
            return false;
        }
 
        return true;
    } 

    @Override
    public int hashCode() {
        return Objects.hash(this.parent, this.name, this.lastModified);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("parent", parent)
                .add("name", name)
                .add("lastModified", lastModified)
                .toString();
    }
}
