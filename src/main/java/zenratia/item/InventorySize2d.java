package zenratia.item;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Represents the number of slots that an item takes up in
 *  2D as well as all of the data necessary to rotate and
 *  scale a 3D model as an icon for that item.
 *
 */
public class InventorySize2d implements Serializable {

    private static final double HALF_PI = Math.PI / 2;

    static Logger log = LoggerFactory.getLogger(InventorySize2d.class);

    private int xSlots;
    private int ySlots;
    private double scale;
    private Quatd rotation;
    private Vec3d offset;

    // The size of the model represented by this size
    private Vec3d size;

    public InventorySize2d() {
        // One slot by one, unit scale and size, identity rotation, zero offset.
        this(1, 1, 1.0, new Vec3d(1,1,1), new Quatd(), new Vec3d());
    }

    public InventorySize2d( int xSlots, int ySlots, double scale, Vec3d size, Quatd rotation, Vec3d offset ) {
        this.xSlots = xSlots;
        this.ySlots = ySlots;
        this.scale = scale;
        this.size = size;
        this.rotation = rotation;
        this.offset = offset;
    }

    /**
     *  Returns the number of inventory slots that the item
     *  associated with this 2D size uses on the x axis
     *  by default.
     */
    public int getXSlots() {
        return xSlots;
    }

    public int getYSlots() {
        return ySlots;
    }

    public double getScale() {
        return scale;
    }

    public Vec3d getSize() {
        return size;
    }

    public Quatd getRotation() {
        return rotation;
    }

    public Vec3d getOffset() {
        return offset;
    }

    /**
     *  Creates a size by rotating the min-max bounds to represent
     *  them as a 2D item and calculates the scale and the number
     *  of slots the item uses.
     */
    public static InventorySize2d create( Vec3d min, Vec3d max, double slotSize ) {

        // The slot counts start at 0 and are always set below. The offset is a copy of min.
        InventorySize2d result = new InventorySize2d(0, 0, 1.0,
                                                     max.subtract(min),
                                                     new Quatd(),
                                                     min.clone());

        // First we need the facing axis.  This is just the relative
        // sizes of each axis.
        double width;
        double height;
        double depth;

        Vec3d size = max.subtract(min);

        // Axes ordered from largest to smallest
        int[] axes = sortAxes(size);

        // The largest axis becomes the icon's height, the middle one its width, and the smallest
        // its depth. The rotation turns the model so it matches that layout.
        if( axes[0] == 1 ) {
            // y axis is the largest size, up/down
            height = size.y;
            if( axes[1] == 0 ) {
                // x is longer than z
                width = size.x;
                depth = size.z;
            } else {
                // z is longer than x
                width = size.z;
                depth = size.x;
                result.rotation.fromAngles(0, HALF_PI, 0);
            }
        } else if( axes[0] == 2 ) {
            // z axis is the largest size, front/back
            height = size.z;

            // Start by flipping it upright
            result.rotation.fromAngles(-HALF_PI, Math.PI, 0);

            if( axes[1] == 0 ) {
                width = size.x;
                depth = size.y;
            } else {
                // Pre-multiplied, so the quarter turn about y is applied after the upright flip.
                result.rotation = new Quatd().fromAngles(0, HALF_PI, 0).mult(result.rotation);
                width = size.y;
                depth = size.x;
            }
        } else {
            // x axis is the largest size, left/right
            result.rotation.fromAngles(0, 0, HALF_PI);

            height = size.x;

            if( axes[1] == 1 ) {
                // y is longer than z
                width = size.y;
                depth = size.z;
            } else {
                result.rotation = new Quatd().fromAngles(0, HALF_PI, 0).mult(result.rotation);
                width = size.z;
                depth = size.y;
            }
        }
        // Now we need to find the scale, derived from the depth.
        result.scale = Math.sqrt(depth);

        // Now we need to find the number of inventory slots this thing is.
        result.xSlots = Math.max(1, (int)Math.round(width * result.scale / slotSize));
        // Slots are the scaled extent divided by slotSize, rounded and never below 1. For example,
        // size (4, 8, 6) gives height 8, width 6, depth 4 and scale 2. With slotSize 4 that is 3
        // x-slots and 4 y-slots. A zero depth gives scale 0 and one slot each way.
        result.ySlots = Math.max(1, (int)Math.round(height * result.scale / slotSize));

        return result;
    }

    /**
     * Returns the axis indices (0=x, 1=y, 2=z) from largest to smallest. Ties go to the higher
     * index, so a cube gives {2, 1, 0}, and x equal to y with a smaller z gives {1, 0, 2}.
     */
    public static int[] sortAxes( Vec3d size ) {
        int[] result = new int[3];
        // Axes are sorted from largest to smallest
        if( size.x > size.y ) {
            if( size.x > size.z ) {
                result[0] = 0;

                // x is the most size
                if( size.y > size.z ) {
                    result[1] = 1;
                    result[2] = 2;
                } else {
                    result[1] = 2;
                    result[2] = 1;
                }
            } else {
                result[0] = 2;

                // y is min
                result[1] = 0;
                result[2] = 1;
            }
        } else {
            // y is greater than or equal to x
            if( size.y > size.z ) {
                result[0] = 1;
                // y is max
                if( size.x > size.z ) {
                    // z is min
                    result[1] = 0;
                    result[2] = 2;
                } else {
                    // x is min
                    result[1] = 2;
                    result[2] = 0;
                }
            } else {
                result[0] = 2;
                result[1] = 1;
                result[2] = 0;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("xSlots", xSlots)
                .add("ySlots", ySlots)
                .add("scale", scale)
                .add("size", size)
                .add("rotation", rotation)
                .add("offset", offset)
                .toString();
    }
}
