package zenratia.world.river;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.Morphology;

import zenratia.world.MorphologyUtils;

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
        // The wider end sets the box, and depth lowers min y to reach the bed.
        return MorphologyUtils.segmentMin(start, end, Math.max(startWidth, endWidth) * 0.5, depth);
    }

    @Override
    public Vec3i getMax() {
        return MorphologyUtils.segmentMax(start, end, Math.max(startWidth, endWidth) * 0.5);
    }

    @Override
    public void applyTerrain( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        MorphologyUtils.forEachCell(tile, terrain.getSize(), getMin(), getMax(), start, end, (i, k, t, distSq) -> {
            // Example: startWidth 4, endWidth 8 and t 0.5 give halfWidth 3.
            double halfWidth = (startWidth + (endWidth - startWidth) * t) * 0.5;
            // A width of 0 or less adds nothing here and keeps fillWater from dividing by a zero
            // radiusSq.
            if( halfWidth <= 0 || distSq > halfWidth * halfWidth ) {
                return;
            }
            // The water level is rounded to a whole block, like the road level.
            int level = (int)Math.round(start.y + (end.y - start.y) * t);
            WaterBody.fillWater(terrain, fluid, i, k, level, depth, distSq, halfWidth * halfWidth);
        });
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
