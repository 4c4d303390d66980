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
 * A round pond: within radius of the center's x and z the terrain is cut into a bowl, depth
 * blocks below the water at the middle and 1 at the shore, and the fluid raised to the water
 * level, which is the center's y (the first empty cell above the water).
 */
public class WaterBody implements Morphology {

    final Vec3d center;
    final double radius;
    final double depth;

    public WaterBody( Vec3d center, double radius, double depth ) {
        this.center = center;
        this.radius = radius;
        this.depth = depth;
    }

    @Override
    public Vec3i getMin() {
        return new Vec3i((int)Math.floor(center.x - radius), (int)Math.floor(center.y - depth),
                         (int)Math.floor(center.z - radius));
    }

    @Override
    public Vec3i getMax() {
        return new Vec3i((int)Math.ceil(center.x + radius) + 1, (int)Math.ceil(center.y) + 1,
                         (int)Math.ceil(center.z + radius) + 1);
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
        int level = (int)Math.round(center.y);
        for( int i = iMin; i <= iMax; i++ ) {
            for( int k = kMin; k <= kMax; k++ ) {
                double dx = origin.x + i * spacing + 0.5 - center.x;
                double dz = origin.z + k * spacing + 0.5 - center.z;
                double distSq = dx * dx + dz * dz;
                if( distSq > radius * radius ) {
                    continue;
                }
                int bed = level - (int)Math.max(1, Math.round(depth * (1 - distSq / (radius * radius))));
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
                .add("center", center)
                .add("radius", radius)
                .add("depth", depth)
                .toString();
    }
}
