package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

/**
 *  Fills a new tile's terrain elevations from the world fractal, and its fluid
 *  image with the sea: wherever the ground lies below the sea level, the fluid
 *  reaches up to it.  Images that were loaded from disk are left as saved.
 */
public class TerrainElevationGenerator implements TileFunction {

    /**
     *  The fluid type index of water, the first fluid of the fluid set.
     */
    public static final int WATER = 1;

    private final WorldFractal fractal;

    public TerrainElevationGenerator( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    @Override
    public void accept( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        // Only the terrain image's load version is checked, so the fluid image is also left alone
        // whenever the terrain was loaded.
        if( terrain.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        Vec3i origin = tile.getTileId().getWorld(null);
        int spacing = tile.getResolution().getSpacing();
        int size = terrain.getSize();
        for( int i = 0; i < size; i++ ) {
            // Each sample takes its image corner's world position; with spacing 4, x runs origin,
            // +4, +8.
            int x = origin.x + i * spacing;
            for( int k = 0; k < size; k++ ) {
                int z = origin.z + k * spacing;
                // Floored to the first empty cell above the ground, as getElevation describes.
                int elevation = (int)Math.floor(fractal.getElevation(x, z));
                terrain.setElevation(i, k, elevation);
                // Cells at or above the sea get no fluid written and keep what the image holds.
                if( elevation < WorldFractal.SEA_LEVEL ) {
                    fluid.setElevation(i, k, WorldFractal.SEA_LEVEL);
                    fluid.setType(i, k, WATER);
                }
            }
        }
    }
}
