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
        double r = width * 0.5;
        return new Vec3i((int)Math.floor(Math.min(start.x, end.x) - r),
                         (int)Math.floor(Math.min(start.y, end.y)) - 1,
                         (int)Math.floor(Math.min(start.z, end.z) - r));
    }

    @Override
    public Vec3i getMax() {
        double r = width * 0.5;
        return new Vec3i((int)Math.ceil(Math.max(start.x, end.x) + r) + 1,
                         (int)Math.ceil(Math.max(start.y, end.y)) + 1,
                         (int)Math.ceil(Math.max(start.z, end.z) + r) + 1);
    }

    @Override
    public void applyTerrain( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        int type = TerrainTypes.encode(BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1), 0, 0, false);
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
        double r = width * 0.5;
        for( int i = iMin; i <= iMax; i++ ) {
            for( int k = kMin; k <= kMax; k++ ) {
                double px = origin.x + i * spacing + 0.5 - start.x;
                double pz = origin.z + k * spacing + 0.5 - start.z;
                double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + pz * dz) / lengthSq));
                double ox = px - dx * t;
                double oz = pz - dz * t;
                if( ox * ox + oz * oz > r * r ) {
                    continue;
                }
                int level = (int)Math.round(start.y + (end.y - start.y) * t);
                if( terrain.getElevation(i, k) != level ) {
                    terrain.setElevation(i, k, level);
                }
                if( terrain.getType(i, k) != type ) {
                    terrain.setType(i, k, type);
                }
            }
        }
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
