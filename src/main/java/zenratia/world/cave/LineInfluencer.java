/*
 * Describes a capsule around a segment. getMin and getMax give an integer cell box that encloses
 * it, and applyCell returns 0 for a cell whose center is inside and the given cell value
 * otherwise. Instances are Java serializable and are also written by LineInfluencerProtocol.
 */
package zenratia.world.cave;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.morph.Morphology;

import java.io.Serializable;

/**
 * A cave tunnel: clears every cell whose center lies within radius of the segment from start
 * to end.
 */
public class LineInfluencer implements Morphology, Serializable {

    private static final long serialVersionUID = 42;

    final Vec3d start;
    final Vec3d end;
    final double radius;

    public LineInfluencer( Vec3d start, Vec3d end, double radius ) {
        this.start = start;
        this.end = end;
        this.radius = radius;
    }

    @Override
    public Vec3i getMin() {
        // Floors the lower corner of the segment's extent, grown by the radius on every axis, so
        // that partly covered cells are included.
        return new Vec3i((int)Math.floor(Math.min(start.x, end.x) - radius),
                         (int)Math.floor(Math.min(start.y, end.y) - radius),
                         (int)Math.floor(Math.min(start.z, end.z) - radius));
    }

    @Override
    public Vec3i getMax() {
        // One is added beyond the ceiling so the far cell still lies inside when max is used as an
        // exclusive end. Example: max x 10.2 with radius 2 gives ceil(12.2) + 1 = 14.
        return new Vec3i((int)Math.ceil(Math.max(start.x, end.x) + radius) + 1,
                         (int)Math.ceil(Math.max(start.y, end.y) + radius) + 1,
                         (int)Math.ceil(Math.max(start.z, end.z) + radius) + 1);
    }

    @Override
    public int applyCell( int x, int y, int z, int cell ) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        // The cell is measured at its center, half a cell past its integer corner.
        double px = x + 0.5 - start.x;
        double py = y + 0.5 - start.y;
        double pz = z + 0.5 - start.z;
        double lengthSq = dx * dx + dy * dy + dz * dz;
        // Projects the center onto the segment and clamps t to 0..1, so a point past an end
        // measures to that endpoint. Example: start x 0, end x 10, cell x 12 gives t = 12.5 * 10 /
        // 100 = 1.25, clamped to 1. A zero length segment uses t 0, which makes a sphere.
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy + pz * dz) / lengthSq));
        px -= dx * t;
        py -= dy * t;
        pz -= dz * t;
        // Squared distances avoid a square root. A center exactly at radius counts as inside.
        return px * px + py * py + pz * pz <= radius * radius ? 0 : cell;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("start", start)
                .add("end", end)
                .add("radius", radius)
                .toString();
    }
}
