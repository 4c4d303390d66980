/*
 * Describes a sphere of cleared cells. getMin and getMax bound it with an integer cell box, and
 * applyCell returns 0 for a cell whose center lies within the radius and the given cell value
 * otherwise. Instances are Java serializable and also have a PointInfluencerProtocol.
 */
package zenratia.world.cave;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.morph.Morphology;

import java.io.Serializable;

/**
 * A cave chamber: clears every cell whose center lies within radius of a point.
 */
public class PointInfluencer implements Morphology, Serializable {

    private static final long serialVersionUID = 42;

    final Vec3d center;
    final double radius;

    public PointInfluencer( Vec3d center, double radius ) {
        this.center = center;
        this.radius = radius;
    }

    @Override
    public Vec3i getMin() {
        // Flooring takes in cells that the sphere only partly covers.
        return new Vec3i((int)Math.floor(center.x - radius), (int)Math.floor(center.y - radius),
                         (int)Math.floor(center.z - radius));
    }

    @Override
    public Vec3i getMax() {
        // The extra one keeps the last touched cell inside when max is used as an exclusive end.
        return new Vec3i((int)Math.ceil(center.x + radius) + 1, (int)Math.ceil(center.y + radius) + 1,
                         (int)Math.ceil(center.z + radius) + 1);
    }

    @Override
    public int applyCell( int x, int y, int z, int cell ) {
        double dx = x + 0.5 - center.x;
        double dy = y + 0.5 - center.y;
        double dz = z + 0.5 - center.z;
        // Example: center (0,0,0), radius 1. Cell (0,0,0) has its center at 0.5 on each axis, so
        // 0.75 <= 1 and it is cleared. Cell (1,0,0) gives 2.75, so it is kept.
        return dx * dx + dy * dy + dz * dz <= radius * radius ? 0 : cell;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("center", center)
                .add("radius", radius)
                .toString();
    }
}
