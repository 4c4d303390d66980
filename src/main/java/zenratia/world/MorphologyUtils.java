package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.Tile;

/**
 * Bounds and terrain image cells of the morphologies that follow a level segment from start
 * to end (a point where the two are the same).
 */
public class MorphologyUtils {

    /**
     * The low corner of the segment's bounds, reach out in x and z and below down in y.
     */
    public static Vec3i segmentMin( Vec3d start, Vec3d end, double reach, double below ) {
        // Floored so the box covers every block the reach touches. Only y extends downward, by
        // below.
        return new Vec3i((int)Math.floor(Math.min(start.x, end.x) - reach),
                         (int)Math.floor(Math.min(start.y, end.y) - below),
                         (int)Math.floor(Math.min(start.z, end.z) - reach));
    }

    /**
     * The high corner (exclusive) of the segment's bounds, reach out in x and z.
     */
    public static Vec3i segmentMax( Vec3d start, Vec3d end, double reach ) {
        // The +1 makes max exclusive. A segment ending at x 10.0 with reach 2 gives max 13, so
        // block 12 is the last one inside. Nothing is added above the higher end in y.
        return new Vec3i((int)Math.ceil(Math.max(start.x, end.x) + reach) + 1,
                         (int)Math.ceil(Math.max(start.y, end.y)) + 1,
                         (int)Math.ceil(Math.max(start.z, end.z) + reach) + 1);
    }

    /**
     * Gives every cell of the tile's terrain images (size cells a side) within min and max in
     * x and z to the function, with where along the segment the point nearest the cell's
     * center lies (0 at start, 1 at end) and the square of the level distance to that point.
     */
    public static void forEachCell( Tile tile, int size, Vec3i min, Vec3i max, Vec3d start, Vec3d end,
                                    CellFunction function ) {
        Vec3i origin = tile.getTileId().getWorld(null);
        int spacing = tile.getResolution().getSpacing();
        // World bounds become sample indexes clamped to the image. Bounds that miss the tile give
        // iMin > iMax, so the loop does nothing.
        int iMin = Math.max(0, Math.floorDiv(min.x - origin.x, spacing));
        // max is exclusive, hence the -1 before dividing.
        int iMax = Math.min(size - 1, Math.floorDiv(max.x - 1 - origin.x, spacing));
        int kMin = Math.max(0, Math.floorDiv(min.z - origin.z, spacing));
        int kMax = Math.min(size - 1, Math.floorDiv(max.z - 1 - origin.z, spacing));
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double lengthSq = dx * dx + dz * dz;
        for( int i = iMin; i <= iMax; i++ ) {
            for( int k = kMin; k <= kMax; k++ ) {
                // The point lies half a block in from the sample's world corner and is measured
                // relative to start.
                double px = origin.x + i * spacing + 0.5 - start.x;
                double pz = origin.z + k * spacing + 0.5 - start.z;
                // A zero-length segment is a point, so t is 0 and distSq is the distance to start.
                // t is clamped so cells past either end measure to that end, not to the infinite
                // line.
                double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + pz * dz) / lengthSq));
                double ox = px - dx * t;
                double oz = pz - dz * t;
                // distSq is level only; y plays no part.
                function.apply(i, k, t, ox * ox + oz * oz);
            }
        }
    }

    @FunctionalInterface
    public interface CellFunction {
        public void apply( int i, int k, double t, double distSq );
    }
}
