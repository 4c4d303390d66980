/*
 * Describes one placed insert as a type name, an integer corner location, a size and a facing. Its
 * contains tests check a point or a box against the x/z footprint, and against the vertical span
 * only when the y size is nonzero.
 */
package zenratia.world.town;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertInfo implements Serializable {

    static Logger log = LoggerFactory.getLogger(InsertInfo.class);

    private static final long serialVersionUID = 42;

    private String type;
    private byte facing;
    private Vec3i location;
    private Vec3i size;

    public InsertInfo( String type, Vec3i location, Vec3i size ) {
        // Facing defaults to -1 when none is given.
        this(type, location, size, -1);
    }

    public InsertInfo( String type, Vec3i location, Vec3i size, int facing ) {
        this.type = type;
        this.location = location;
        this.size = size;
        // The cast keeps only the low 8 bits, so facings outside -128..127 wrap, and getFacing
        // returns the stored byte widened back to int.
        this.facing = (byte)facing;
    }

    public String getType() {
        return type;
    }

    public Vec3i getLocation() {
        return location;
    }

    public Vec3i getSize() {
        return size;
    }

    public boolean contains( Vec3i location ) {
        return contains( location.x, location.y, location.z );
    }

    public boolean contains( Vec3d location ) {
        return contains( location.x, location.y, location.z );
    }

    /**
     * Both bounds are inclusive. With location (0,5,0) and size (10,0,10), the point (10,100,3) is
     * inside because x equals the far edge and a zero y size skips the vertical test.
     */
    public boolean contains( double x, double y, double z ) {
        if( x < location.x || z < location.z )
            return false;
        if( x > location.x + size.x || z > location.z + size.z )
            return false;
        if( size.y == 0 )
            return true;

        if( y < location.y )
            return false;
        if( y > location.y + size.y )
            return false;
        return true;
    }

    public boolean contains( Vec3d point, Vec3i size ) {
        return contains(point.x, point.y, point.z, size.x, size.y, size.z);
    }

    /**
     * Tests whether the whole box starting at (x,y,z) with the given extents fits inside this one.
     * A box flush with the far edge still passes, since only going past it fails.
     */
    public boolean contains( double x, double y, double z, double xSize, double ySize, double zSize ) {

        if( x < location.x || z < location.z )
            return false;
        if( x + xSize > location.x + size.x || z + zSize > location.z + size.z )
            return false;
        if( size.y == 0 )
            return true;

        if( y < location.y )
            return false;
        if( y + ySize > location.y + size.y )
            return false;
        return true;
    }

    public int getFacing() {
        return facing;
    }

    public String toString() {
        return getClass().getSimpleName() + "[type:" + type
            + ", location:" + location
            + ", size:" + size
            + ", facing:" + facing + "]";
    }
}
