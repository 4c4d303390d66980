package zenratia.world.path;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.Morphology;

import zenratia.world.MorphologyUtils;
import zenratia.world.TerrainTypes;

/**
 * A straight stretch of road, width blocks wide, from start to end. The y of each end is the
 * road's elevation there (the first empty cell above the road). Along it the terrain is cut
 * down or built up to the road and its top block made dirt.
 */
public class RoadSection implements Morphology {

    final Vec3d start;
    final Vec3d end;
    final double width;

    public RoadSection( Vec3d start, Vec3d end, double width ) {
        this.start = start;
        this.end = end;
        this.width = width;
    }

    @Override
    public Vec3i getMin() {
        // Down to the road's top block, one below the elevation of its lower end
        return MorphologyUtils.segmentMin(start, end, width * 0.5, 0).addLocal(0, -1, 0);
    }

    @Override
    public Vec3i getMax() {
        return MorphologyUtils.segmentMax(start, end, width * 0.5);
    }

    @Override
    public void applyTerrain( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        // Encoded once per call rather than once per cell.
        int type = TerrainTypes.encode(BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1), 0, 0, false);
        double r = width * 0.5;
        MorphologyUtils.forEachCell(tile, terrain.getSize(), getMin(), getMax(), start, end, (i, k, t, distSq) -> {
            // forEachCell covers the whole bounding box; this keeps only cells within half the
            // width of the segment.
            if( distSq > r * r ) {
                return;
            }
            // Example: start.y 140, end.y 150 and t 0.25 give 142.5, rounded to 143. The terrain
            // is cut down or built up to this level.
            int level = (int)Math.round(start.y + (end.y - start.y) * t);
            if( terrain.getElevation(i, k) != level ) {
                terrain.setElevation(i, k, level);
            }
            if( terrain.getType(i, k) != type ) {
                terrain.setType(i, k, type);
            }
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("start", start)
                .add("end", end)
                .add("width", width)
                .toString();
    }
}
