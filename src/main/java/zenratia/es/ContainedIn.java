/*
 * Places an entity in a container grid, recording the root container entity, the direct container,
 * an x, y cell, an occupant type from the TYPE constants and a maximum stack size. Instances do
 * not change; move builds a new one and carries the type and stack size across. equals and
 * hashCode look only at root, container, x and y. As a result, two placements in the same cell
 * with different types or stack sizes are equal and hash alike.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainedIn implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ContainedIn.class);
 
    // Always used to describe an object in an inventory
    public static final int TYPE_ITEM = 0;
    
    // Used to indicate that the object is a container that
    // will contain other objects
    public static final int TYPE_CONTAINER = 1;
    
    // Used to indicate that the object defines a section.
    public static final int TYPE_SECTION = 2;
 
    // The root entity for the container.
    private EntityId root;
    
    // The container that the object is in
    private EntityId container;
    
    // x, y in the container
    private byte x;
    private byte y;
 
    // The type of occupant (see TYPE_XXX) 
    private byte type;

    /**
     * Stored as a byte like the other small fields, so values past 127 wrap. The shorter
     * constructors set it to 0.
     */
    private byte maxStackSize;

    public ContainedIn() {
    }

    public ContainedIn( EntityId root,
                        int x, int y ) {
        // Root doubles as the container, so this places an item directly in the root with type
        // TYPE_ITEM and stack size 0.
        this(root, root, x, y, TYPE_ITEM, 0);
    }

    public ContainedIn( EntityId root, EntityId container,
                        int x, int y ) {
        this(root, container, x, y, TYPE_ITEM, 0);
    }

    public ContainedIn( EntityId root, EntityId container, 
                        int x, int y,
                        int type, int maxStackSize ) {
        this.root = root;
        this.container = container;
        // Each int is narrowed to a byte with no range check, so only -128 to 127 survive. For
        // example, x = 200 is stored as -56, and getX then returns -56.
        this.x = (byte)x;
        this.y = (byte)y;
        this.type = (byte)type;
        this.maxStackSize = (byte)maxStackSize;
    } 

    public ContainedIn move( int x, int y ) {
        return new ContainedIn(root, container, x, y, type, maxStackSize);
    }

    public ContainedIn move( EntityId root, EntityId container,
                             int x, int y ) {
        return new ContainedIn(root, container, x, y, type, maxStackSize);
    }

    public EntityId getRoot() {
        return root;
    }

    public EntityId getContainer() {
        return container;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Compares root and container only, ignoring the cell. A null other throws
     * NullPointerException on field access.
     */
    public boolean sameContainer( ContainedIn other ) {
        if( !Objects.equals(this.root, other.root) ) {
            return false;
        }    
        if( !Objects.equals(this.container, other.container) ) {
            return false;
        }    
        return true;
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
        ContainedIn other = (ContainedIn)o;    
 
        if( !sameContainer(other) ) {
            return false;
        }

        if( other.x != this.x ) {
            return false;
        }    

        if( other.y != this.y ) {
            return false;
        }
 
        return true;
    } 

    @Override
    public int hashCode() {
        return Objects.hash(this.root, this.container, this.x, this.y);
    }

    @Override
    public String toString() {
        // Type and maxStackSize are left out of the printed form.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("root", root)
                .add("container", container)
                .add("x", x)
                .add("y", y)
                .toString();
    }
}
