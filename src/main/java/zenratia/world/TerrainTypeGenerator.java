package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

/**
 *  Fills a new tile's terrain types (see TerrainTypes) from its elevations and
 *  the world fractal's climate.  The ground is sand on beaches, the sea floor
 *  and in deserts; stone on cliffs and dirt on steep slopes; snow where it is
 *  cold and wet enough; dry grass where little grows; grass elsewhere.
 *  Foliage is the climate and wetness the precipitation, both as 0..3 levels.
 *  Images that were loaded from disk are left as saved.  Runs after the
 *  TerrainElevationGenerator.
 */
public class TerrainTypeGenerator implements TileFunction {

    // Highest temperature that freezes the ground, and the least precipitation
    // that covers frozen ground with snow.
    private static final double FROZEN = 0.2857;
    /**
     * The thresholds are on the fractal's 0..1 temperature and precipitation scales.
     */
    private static final double SNOW_PRECIPITATION = 0.167;

    // Height steps (in blocks per block) that make a slope dirt or a cliff.
    private static final int STEEP = 2;
    /**
     * These are compared after dividing by the spacing, so they are steps per block.
     */
    private static final int CLIFF = 3;

    // Ground up to this many blocks above the sea is beach.
    private static final int BEACH = 2;

    private final WorldFractal fractal;

    private final int sand;
    private final int dirt;
    private final int grass;
    private final int dryGrass;
    private final int snow;
    private final int stone;

    public TerrainTypeGenerator( WorldFractal fractal ) {
        this.fractal = fractal;
        this.sand = BlockTypeIndex.findType(new BlockName("sand", "cube"), 1);
        this.dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1);
        this.grass = BlockTypeIndex.findType(new BlockName("grass", "cube"), 1);
        this.dryGrass = BlockTypeIndex.findType(new BlockName("dry-grass", "cube"), 1);
        this.snow = BlockTypeIndex.findType(new BlockName("snow", "cube"), 1);
        this.stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1);
    }

    @Override
    public void accept( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        if( terrain.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        Vec3i origin = tile.getTileId().getWorld(null);
        int spacing = tile.getResolution().getSpacing();
        int size = terrain.getSize();
        for( int i = 0; i < size; i++ ) {
            int x = origin.x + i * spacing;
            for( int k = 0; k < size; k++ ) {
                int z = origin.z + k * spacing;
                int elevation = terrain.getElevation(i, k);
                // Integer division: with spacing 4, a step of 11 blocks gives a slope of 2, which
                // counts as steep but not a cliff.
                int slope = getSlope(terrain, i, k, size) / spacing;

                // Uses the ground height, so high ground is colder and freezes sooner.
                double temperature = fractal.getTemperature(x, elevation, z);
                double precipitation = fractal.getPrecipitation(x, z);
                double climate = fractal.getClimate(x, elevation, z, temperature, precipitation);
                // Frost is stored in the type even where the base ends up sand or stone.
                boolean frozen = temperature <= FROZEN;

                int base;
                // Order matters. The beach and sea floor win over cliffs, cliffs over frost, frost
                // over desert, and desert over steep dirt. Reordering changes which ground a
                // sample gets.
                if( elevation < WorldFractal.SEA_LEVEL + BEACH ) {
                    base = sand;
                } else if( slope >= CLIFF ) {
                    base = stone;
                } else if( frozen ) {
                    base = precipitation > SNOW_PRECIPITATION ? snow : dirt;
                } else if( climate <= 0.1 && temperature > 0.5 ) {
                    base = sand;
                } else if( slope >= STEEP ) {
                    base = dirt;
                } else if( climate < 0.3 ) {
                    base = dryGrass;
                } else {
                    base = grass;
                }
                // Maps climate 0..1 to levels 0..3; climate 0.5 rounds 1.5 up to 2.
                int foliage = (int)Math.round(climate * 3);
                // Ground below the sea counts as fully wet whatever the precipitation.
                int wetness = elevation < WorldFractal.SEA_LEVEL ? 3 : (int)Math.round(precipitation * 3);
                terrain.setType(i, k, TerrainTypes.encode(base, foliage, wetness, frozen));
            }
        }
    }

    /**
     *  The largest height step from the sample to its neighbours in the image.
     */
    private int getSlope( TerrainImage terrain, int i, int k, int size ) {
        // Edge samples compare only with neighbours inside this image, so steps across tile
        // borders are not seen.
        int e = terrain.getElevation(i, k);
        int result = 0;
        if( i > 0 ) {
            result = Math.max(result, Math.abs(e - terrain.getElevation(i - 1, k)));
        }
        if( i < size - 1 ) {
            result = Math.max(result, Math.abs(e - terrain.getElevation(i + 1, k)));
        }
        if( k > 0 ) {
            result = Math.max(result, Math.abs(e - terrain.getElevation(i, k - 1)));
        }
        if( k < size - 1 ) {
            result = Math.max(result, Math.abs(e - terrain.getElevation(i, k + 1)));
        }
        return result;
    }
}
