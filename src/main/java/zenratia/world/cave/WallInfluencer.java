/*
 * Describes an upright slab. Its x and z footprint is a capsule around the segment, and its
 * vertical span starts at a floor that follows the segment's y and goes up by height. getMin and
 * getMax bound it with an integer cell box. applyCell first tests the footprint and only then the
 * vertical span. Instances are Java serializable and also have a WallInfluencerProtocol.
 */
package zenratia.world.cave;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.morph.Morphology;

import java.io.Serializable;

/**
 * A cave fissure: a thin upright wall of cleared cells along the level segment from start to
 * end (their x and z), thickness wide, from the floor that runs from start.y to end.y up to
 * height above it.
 */
public class WallInfluencer implements Morphology, Serializable {

    private static final long serialVersionUID = 42;

    final Vec3d start;
    final Vec3d end;
    final double thickness;
    final double height;

    public WallInfluencer( Vec3d start, Vec3d end, double thickness, double height ) {
        this.start = start;
        this.end = end;
        this.thickness = thickness;
        this.height = height;
    }

    @Override
    public Vec3i getMin() {
        // Thickness is the full width, so half of it works as the radius.
        double r = thickness * 0.5;
        return new Vec3i((int)Math.floor(Math.min(start.x, end.x) - r),
                         (int)Math.floor(Math.min(start.y, end.y)),
                         (int)Math.floor(Math.min(start.z, end.z) - r));
    }

    @Override
    public Vec3i getMax() {
        double r = thickness * 0.5;
        // Height is added on y because cells are cleared up to the floor plus height.
        return new Vec3i((int)Math.ceil(Math.max(start.x, end.x) + r) + 1,
                         (int)Math.ceil(Math.max(start.y, end.y) + height) + 1,
                         (int)Math.ceil(Math.max(start.z, end.z) + r) + 1);
    }

    @Override
    public int applyCell( int x, int y, int z, int cell ) {
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double px = x + 0.5 - start.x;
        double pz = z + 0.5 - start.z;
        // Distance is taken in x and z only, so a sloped segment still gives an upright wall.
        double lengthSq = dx * dx + dz * dz;
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + pz * dz) / lengthSq));
        px -= dx * t;
        pz -= dz * t;
        double r = thickness * 0.5;
        // A cell outside the footprint is returned unchanged before any y work is done.
        if( px * px + pz * pz > r * r ) {
            return cell;
        }
        // The same t gives the floor here. Example: start.y 10, end.y 20, t 0.5 gives floor 15, so
        // with height 4 the cell centers from 15 to 19 are cleared.
        double floor = start.y + (end.y - start.y) * t;
        double cy = y + 0.5;
        return cy >= floor && cy <= floor + height ? 0 : cell;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("start", start)
                .add("end", end)
                .add("thickness", thickness)
                .add("height", height)
                .toString();
    }
}
