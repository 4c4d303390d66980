package zenratia.world.river;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.Morphology;

import zenratia.world.MorphologyUtils;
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
        // A point segment from center to center; depth lowers min y to reach the bed.
        return MorphologyUtils.segmentMin(center, center, radius, depth);
    }

    @Override
    public Vec3i getMax() {
        return MorphologyUtils.segmentMax(center, center, radius);
    }

    @Override
    public void applyTerrain( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        int level = (int)Math.round(center.y);
        // With center as both ends, distSq is the distance from the center and t has no meaning.
        MorphologyUtils.forEachCell(tile, terrain.getSize(), getMin(), getMax(), center, center, (i, k, t, distSq) -> {
            if( distSq > radius * radius ) {
                return;
            }
            fillWater(terrain, fluid, i, k, level, depth, distSq, radius * radius);
        });
    }

    /**
     * Cuts the terrain at image cell i, k down to a rounded bed, depth below the water level at
     * distSq 0 and 1 below it at radiusSq, and raises the fluid there to the level.
     */
    static void fillWater( TerrainImage terrain, TerrainImage fluid, int i, int k, int level, double depth,
                           double distSq, double radiusSq ) {
        // Example: depth 4, radiusSq 144: distSq 0 gives bed at level - 4, distSq 108 gives level
        // - 1, and the edge also gives level - 1 because at least 1 is taken. radiusSq must be
        // above 0.
        int bed = level - (int)Math.max(1, Math.round(depth * (1 - distSq / radiusSq)));
        // Terrain is only lowered, never raised, so where water bodies overlap the deepest bed
        // stays.
        if( terrain.getElevation(i, k) > bed ) {
            terrain.setElevation(i, k, bed);
        }
        // Fluid is only raised, and its type set only then, so where water bodies overlap the
        // highest level stays.
        if( fluid.getElevation(i, k) < level ) {
            fluid.setElevation(i, k, level);
            fluid.setType(i, k, TerrainElevationGenerator.WATER);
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
