/*
 * Immutable entity component that names an assembly blueprint and its parent entity and carries a
 * last-modified timestamp. Each change method returns a fresh instance stamped with the current
 * time, and parentFilter finds all blueprints under one parent.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringType;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds basic parent+name information for an AssemblyBlueprint.
 */
public class AssemblyBlueprintInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(AssemblyBlueprintInfo.class);

    // Just wordy state, not logic.  New instances are returned 
    // for modifications.
    private EntityId parent;
    /**
     * Declares a 40-character bound for the stored name.
     */
    @StringType(maxLength=40)
    private String name;
    /**
     * Milliseconds since the epoch, as returned by System.currentTimeMillis.
     */
    private long lastModified;

    public AssemblyBlueprintInfo() {
    }

    public AssemblyBlueprintInfo( EntityId parent, String name ) {
        // Stamps the current time, so two instances built a millisecond apart are not equal.
        this(parent, name, System.currentTimeMillis());
    } 

    public AssemblyBlueprintInfo( EntityId parent, String name, long lastModified ) {
        this.parent = parent;
        this.name = name;
        this.lastModified = lastModified;
    } 

    /**
     * Goes through the two-argument constructor, so the returned copy also gets a new timestamp.
     */
    public AssemblyBlueprintInfo changeName( String name ) {
        return new AssemblyBlueprintInfo(parent, name);
    }

    public AssemblyBlueprintInfo changeParent( EntityId parent ) {
        return new AssemblyBlueprintInfo(parent, name);
    }

    /**
     * Same parent and name, with only the timestamp refreshed to now.
     */
    public AssemblyBlueprintInfo changeLastModified() {
        return new AssemblyBlueprintInfo(parent, name);
    }

    public static ComponentFilter<AssemblyBlueprintInfo> parentFilter( EntityId parent ) {
        // Matches by exact parent id, so only direct children are found, not deeper descendants.
        return Filters.fieldEquals(AssemblyBlueprintInfo.class, "parent", parent); 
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
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        AssemblyBlueprintInfo other = (AssemblyBlueprintInfo)o;
        if( !Objects.equals(parent, other.parent) ) {
            return false;
        }
        if( !Objects.equals(name, other.name) ) {
            return false;
        }
        // The timestamp is part of equality, so otherwise identical infos from different times
        // differ, and hashCode includes it to match.
        if( other.lastModified != lastModified ) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(parent, name, lastModified);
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
