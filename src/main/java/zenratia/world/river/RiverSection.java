package zenratia.world.river;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.Morphology;

import zenratia.world.TerrainElevationGenerator;

/**
 * A straight stretch of river from start to end. The y of each end is the river's water level
 * there (the first empty cell above the water), and the width changes evenly from startWidth to
 * endWidth. Across its width the channel has a rounded bed, depth blocks below the water at the
 * middle and 1 at the banks: the terrain is cut down to the bed and the fluid raised to the
 * water level.
 */
public class RiverSection implements Morphology {

    final Vec3d start;
    final Vec3d end;
    final double startWidth;
    final double endWidth;
    final double depth;

    public RiverSection( Vec3d start, Vec3d end, double startWidth, double endWidth, double depth ) {
        this.start = start;
        this.end = end;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.depth = depth;
    }

    @Override
    public Vec3i getMin() {
        double r = Math.max(startWidth, endWidth) * 0.5;
        return new Vec3i((int)Math.floor(Math.min(start.x, end.x) - r),
                         (int)Math.floor(Math.min(start.y, end.y) - depth),
                         (int)Math.floor(Math.min(start.z, end.z) - r));
    }

    @Override
    public Vec3i getMax() {
        double r = Math.max(startWidth, endWidth) * 0.5;
        return new Vec3i((int)Math.ceil(Math.max(start.x, end.x) + r) + 1,
                         (int)Math.ceil(Math.max(start.y, end.y)) + 1,
                         (int)Math.ceil(Math.max(start.z, end.z) + r) + 1);
    }

    @Override
    public void applyTerrain( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        Vec3i origin = tile.getTileId().getWorld(null);
        int spacing = tile.getResolution().getSpacing();
        int size = terrain.getSize();
        Vec3i min = getMin();
        Vec3i max = getMax();
        int iMin = Math.max(0, Math.floorDiv(min.x - origin.x, spacing));
        int iMax = Math.min(size - 1, Math.floorDiv(max.x - 1 - origin.x, spacing));
        int kMin = Math.max(0, Math.floorDiv(min.z - origin.z, spacing));
        int kMax = Math.min(size - 1, Math.floorDiv(max.z - 1 - origin.z, spacing));
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double lengthSq = dx * dx + dz * dz;
        for( int i = iMin; i <= iMax; i++ ) {
            for( int k = kMin; k <= kMax; k++ ) {
                double px = origin.x + i * spacing + 0.5 - start.x;
                double pz = origin.z + k * spacing + 0.5 - start.z;
                double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + pz * dz) / lengthSq));
                double ox = px - dx * t;
                double oz = pz - dz * t;
                double halfWidth = (startWidth + (endWidth - startWidth) * t) * 0.5;
                double distSq = ox * ox + oz * oz;
                if( halfWidth <= 0 || distSq > halfWidth * halfWidth ) {
                    continue;
                }
                int level = (int)Math.round(start.y + (end.y - start.y) * t);
                int bed = level - (int)Math.max(1, Math.round(depth * (1 - distSq / (halfWidth * halfWidth))));
                if( terrain.getElevation(i, k) > bed ) {
                    terrain.setElevation(i, k, bed);
                }
                if( fluid.getElevation(i, k) < level ) {
                    fluid.setElevation(i, k, level);
                    fluid.setType(i, k, TerrainElevationGenerator.WATER);
                }
            }
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("start", start)
                .add("end", end)
                .add("startWidth", startWidth)
                .add("endWidth", endWidth)
                .add("depth", depth)
                .toString();
    }
}
