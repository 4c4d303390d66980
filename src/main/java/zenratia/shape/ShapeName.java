/*
 * Parses shape name strings into ShapeName values and writes them back out. parse splits the
 * string on commas, parses each part with parseName, and returns the last part with the earlier
 * ones attached as its add-ons. toCompositeString reverses this, writing add-ons first and quoting
 * names that would otherwise be misread as flagged. The shape factories in this package call parse
 * and compare getType to decide which names they handle.
 */
package zenratia.shape;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Utility class for parsing and formatting nested/combined shape names.
 *  
 *  <p>Each name has the form [0x[flags]_][name][.type] where the flags
 *  prefix is optional and read as hex.  Several names can be joined
 *  with commas, in which case all but the last are add-ons of the
 *  last one.</p>
 *
 */
public class ShapeName {

    static Logger log = LoggerFactory.getLogger(ShapeName.class);

    /**
     * Group 1 is the optional hex flags between "0x" and "_", group 2 the lazily matched name, and
     * group 3 a trailing ".word" type; "0x1f_crate.fab" gives flags 31, name "crate" and type
     * "fab", "a.b.c" gives name "a.b" and type "c", and "crate" gives a null type.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("(?:0x([0-9a-fA-F]+)_)?(.*?)(?:\\.(\\w+))?$");
    
    private String type;
    private String name;
    private int flags;
    private List<ShapeName> addOns;
    
    public ShapeName( String type, String name ) {
        this(type, name, 0);
    }

    public ShapeName( String type, String name, int flags, ShapeName... addOns ) {
        // The varargs are copied into a new ArrayList, so the stored list is not backed by the
        // caller's array.
        this(type, name, flags, new ArrayList<ShapeName>(Arrays.asList(addOns)));
    }

    /**
     * The add-on list is stored as given, not copied, so later changes to it show through
     * getAddOns, equals and hashCode.
     */
    public ShapeName( String type, String name, int flags, List<ShapeName> addOns ) {
        this.type = type;
        this.name = name;
        this.flags = flags;
        this.addOns = addOns;
    }

    /**
     * Keeps type, name and flags but starts with an empty add-on list.
     */
    public ShapeName clearAddOns() {
        return new ShapeName(type, name, flags);
    }

    public static ShapeName parse( String s ) {
        // A null string gives null instead of throwing.
        if( s == null ) return null;
        
        // For example, "a.fab,b.fab,c.rig" gives c.rig with add-ons a.fab and b.fab; split drops
        // trailing empty parts, so "x," parses like "x".
        String[] parts = s.split(",");
        List<ShapeName> list = new ArrayList<>();
        for( int i = 0; i < parts.length - 1; i++ ) {
            list.add(parseName(parts[i]));
        } 
        String last = parts[parts.length-1];
        ShapeName result = parseName(last);
        // Each add-on comes from parseName and so has an empty add-on list of its own, which means
        // nesting cannot be expressed in the string.
        result.addOns = list;
        
        return result;
    }
    
    private static ShapeName parseName( String s ) {
        Matcher m = NAME_PATTERN.matcher(s);
 
        if( !m.matches() ) {
            throw new IllegalArgumentException("Bad name format:" + s);
        }
 
        String flagString = m.group(1);
        int flags = 0;
        if( flagString != null ) {
            // parseInt with radix 16 throws NumberFormatException for values above 0x7fffffff.
            flags = Integer.parseInt(flagString, 16);
        }

        String name = m.group(2);
        String type = m.group(3);

        return new ShapeName(type, name, flags);
    }

    public String toCompositeString() {
        StringBuilder sb = new StringBuilder();

        // Each add-on is written before this name and followed by a comma, so parsing the output
        // puts this name last again.
        if( !addOns.isEmpty() ) { 
            for( ShapeName sub : addOns ) {
                if( sb.length() > 0 ) {
                    sb.append(",");
                }
                sb.append(sub.toCompositeString());
            }
            sb.append(",");
        }

        // Flags are written as lowercase hex, e.g. 31 becomes "0x1f_".
        if( flags != 0 ) {
            sb.append("0x");
            sb.append(Integer.toHexString(flags));
            sb.append("_");
        } else {        
            // If the name itself looks like it has a flags prefix then
            // insert a "0x0_" prefix so that it parses back to the same
            // name.
            Matcher m = NAME_PATTERN.matcher(this.name);
            // For example, the name "0x5_box" with zero flags is written "0x0_0x5_box", which
            // parses to flags 0 and name "0x5_box".
            if( m.matches() && m.group(1) != null ) {
                sb.append("0x0_");
            }        
        } 
        sb.append(name);
        if( type != null ) { 
            sb.append(".");
            sb.append(type);
        }

        return sb.toString();
    }
    
    public String getType() { 
        return type;
    }   

    public String getName() {
        return name;
    } 

    public String getFullName() {
        // With a null type this gives "name.null", because string concatenation writes null as
        // text.
        return name + "." + type;
    }

    public int getFlags() {
        return flags;
    } 

    public List<ShapeName> getAddOns() {
        return addOns;
    } 

    /**
     * Compares only type and name, so it ignores flags and add-ons, unlike equals.
     */
    public boolean equalsBase( ShapeName other ) {
        if( other == this ) return true;
        if( other == null ) return false;
        
        if( !Objects.equals(this.type, other.type) ) return false;
        if( !Objects.equals(this.name, other.name) ) return false;
        
        return true;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;
        
        ShapeName other = (ShapeName)o;
        
        if( this.flags != other.flags ) return false;
        if( !Objects.equals(this.type, other.type) ) return false;
        if( !Objects.equals(this.name, other.name) ) return false;
        if( !Objects.equals(this.addOns, other.addOns) ) return false;
        
        return true;
    } 
    
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(type, name, addOns, flags);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .omitNullValues()
                .add("type", type)
                .add("name", name)
                .add("flags", flags)
                .add("addOns", addOns)
                .toString();
    }
}
