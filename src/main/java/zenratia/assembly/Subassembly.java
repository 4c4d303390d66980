/*
 * Models a tree of parts where each node carries an optional shape name, a location, orientation,
 * scale and mass, and owns a lazily created child list. Recursive walks over that list collect
 * every shape-bearing node, sum mass, and compare whole subtrees either exactly through equals and
 * hashCode or within tolerances through isSimilar. Location and orientation are final objects that
 * the setters overwrite in place, so references returned by the getters stay live views of the
 * node.
 */
package zenratia.assembly;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A node in an assembly tree.  A subassembly with a shape name
 * represents a physical shape, each with its own location, orientation,
 * scale and mass.  A single 'thing' may be made up of multiple parts
 * that are added as children.
 */
public class Subassembly implements Iterable<Subassembly> {

    static Logger log = LoggerFactory.getLogger(Subassembly.class);

    private String name;

    private ShapeName shapeName;
    private final Vec3d location;
    private final Quatd orientation;

    private double scale;

    private double mass;

    /**
     * Stays null until the first addChild, so every reader must treat null the same as an empty
     * list.
     */
    private List<Subassembly> children;
 
    public Subassembly() {
        this(null, null, new Vec3d(), new Quatd());
    }
    
    public Subassembly( String shapeName ) {
        this(null, ShapeName.parse(shapeName), new Vec3d(), new Quatd());
    } 
 
    public Subassembly( String name, ShapeName shapeName ) {
        this(name, shapeName, new Vec3d(), new Quatd());
    } 
    public Subassembly( ShapeName shapeName ) {
        this(null, shapeName, new Vec3d(), new Quatd());
    } 
 
    public Subassembly( String name, ShapeName shapeName, Vec3d location, Quatd orientation ) {
        this.name = name;
        this.shapeName = shapeName;
        // The caller's objects are kept as given, not copied, so later changes to them move this
        // node too.
        this.location = location;
        this.orientation = orientation;
        // Scale defaults to 1 while mass keeps its default of 0 until setMass is called.
        scale = 1.0;
    } 
 
    public void setName( String s ) {
        this.name = s;
    }
    public String getName() {
        return name;
    }

    public void setShapeName( ShapeName s ) {
        this.shapeName = s;
    }
    public ShapeName getShapeName() {
        return shapeName;
    }

    /**
     *  Finds all subassemblies that represent actual shapes and that
     *  are below this point in the assembly.
     */
    public Set<Subassembly> findAllShapeAssemblies() {
        return findAllShapeAssemblies(new HashSet<>());
    }

    /**
     * Walks the subtree depth first, adding this node before its descendants; because results is a
     * set keyed on equals and hashCode, two distinct nodes with identical contents end up as a
     * single entry. Passing in an existing set lets callers gather results from several trees into
     * one.
     */
    public Set<Subassembly> findAllShapeAssemblies(Set<Subassembly> results) {
        if( shapeName != null ) {
            results.add(this);
        }
        if( children == null ) {
            return results;
        }
        for( Subassembly sa : children ) {
            sa.findAllShapeAssemblies(results);        
        }
        return results;
    }

    public void setLocation( double x, double y, double z ) {
        this.location.set(x, y, z);
    }
    public void setLocation( Vec3d l ) {
        this.location.set(l);
    }
    public Vec3d getLocation() {
        return location;
    }

    public void setOrientation( Quatd o ) {
        this.orientation.set(o);
    }
    public Quatd getOrientation() {
        return orientation;
    }

    public void setScale( double s ) {
        this.scale = s;
    }
    public double getScale() {
        return scale;
    }

    /**
     *  Will be used to calculate total mass.
     */
    public void setMass( double m ) {
        this.mass = m;
    }
    public double getMass() {
        return mass;
    }

    /**
     * Adds this node's mass to each child's total recursively, e.g. a root of mass 2 with children
     * of 1 and 3, where the 3 has its own child of 0.5, gives 6.5.
     */
    public double getTotalMass() {
        double result = mass;
        if( children != null ) {
            for( Subassembly sa : children ) {
                result += sa.getTotalMass();
            }
        }
        return result; 
    }

    /**
     * The generic return hands back the same child typed as passed in, so a subclass instance can
     * be added and configured in one expression; adding the same child twice keeps two entries.
     */
    public <T extends Subassembly> T addChild( T child ) {
        if( children == null ) {
            children = new ArrayList<Subassembly>();
        }
        children.add(child);
        return child;
    }

    public void removeChild( Subassembly sub ) {
        if( children == null ) {
            return;
        }
        // List.remove drops only the first child equal to sub, and the list stays allocated even
        // once it is empty.
        children.remove(sub);
    }

    @Override
    public Iterator<Subassembly> iterator() {
        if( children == null ) {
            List<Subassembly> empty = Collections.emptyList();
            return empty.iterator();
        }
        return children.iterator();
    }
    
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // Exact class match means a subclass instance never equals a base instance, even with the
        // same fields.
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        Subassembly other = (Subassembly)o;
        if( !Objects.equals(other.name, name) ) {
            return false;
        }
        if( !Objects.equals(other.shapeName, shapeName) ) {
            return false;
        }
        if( !Objects.equals(other.location, location) ) {
            return false;
        }
        if( !Objects.equals(other.orientation, orientation) ) {
            return false;
        }
        // List equality is ordered and recurses into each child's equals, so reordering children
        // breaks equality.
        if( !Objects.equals(other.children, children) ) {
            return false;
        }
        // Mass and scale use primitive comparison, so a NaN value never matches, not even itself.
        if( other.mass != mass ) {
            return false;
        }
        if( other.scale != scale ) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs the same checks as equals, except that location and orientation only need to agree
     * within the given epsilons; mass and scale still compare exactly.
     */
    public boolean isSimilar( Object o, double locEpsilon, double rotEpsilon ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        Subassembly other = (Subassembly)o;
        if( !Objects.equals(other.name, name) ) {
            return false;
        }
        if( !Objects.equals(other.shapeName, shapeName) ) {
            return false;
        }
        if( !other.location.isSimilar(location, locEpsilon) ) {
            return false;
        }
        if( !other.orientation.isSimilar(orientation, rotEpsilon) ) {
            return false;
        }
        if( other.mass != mass ) {
            return false;
        }
        if( other.scale != scale ) {
            return false;
        }
        // No children and an empty list compare the same.
        if( children != other.children ) {
            // Then we check each child
            int size = getChildCount();
            // Counts treat null as zero, so one side null and the other empty gives size 0 on both
            // and skips the loop.
            if( size != other.getChildCount() ) {
                return false;
            }
            // Children are paired by position, so the same children in a different order fail.
            for( int i = 0; i < size; i++ ) {
                Subassembly c1 = children.get(i);
                Subassembly c2 = other.children.get(i);
                if( !c1.isSimilar(c2, locEpsilon, rotEpsilon) ) {
                    return false;
                }
            }
        }    
        return true;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(name, shapeName, location, orientation, scale, mass, children);
    }

    /**
     *  Appends the fields useful for toString() and returns
     *  the scoped helper.  Subclasses should call super and then
     *  add their fields.
     */ 
    protected MoreObjects.ToStringHelper appendToString( MoreObjects.ToStringHelper helper ) {
        // omitNullValues drops an unset name or shape name from the output; scale and children are
        // not listed.
        return helper.omitNullValues().add("name", name)
                        .add("shapeName", shapeName)
                        .add("location", location)
                        .add("orientation", orientation)
                        .add("mass", mass);
    }

    @Override
    public String toString() {
        // Uses the runtime simple class name, so subclasses that extend appendToString print under
        // their own name.
        return appendToString(MoreObjects.toStringHelper(getClass().getSimpleName())).toString();
    }
}
