package zenratia.world;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;

import java.util.Random;

/**
 *  Plants the trees of a new high resolution tile into its tree layer.  The
 *  tile is split into 8 x 8 block cells, and each cell may get one tree at a
 *  random spot in it, with a chance that grows with the foliage level of the
 *  ground there: best on grass, less on dry grass and snow, none on sand, dirt,
 *  stone or under water.  Trees on frozen ground are pines.  The random numbers
 *  come from the world seed and the tile id, so a tile always gets the same
 *  trees.  A tree layer that was loaded from disk is left as saved.
 */
public class TreeGenerator implements TileFunction {

    private static final int CELL = 8;

    // Keeps trunks far enough from the tile edges for the crown to stay
    // inside the tile.
    private static final int EDGE = 4;

    private static final int MIN_HEIGHT = 5;
    private static final int MAX_HEIGHT = 10;

    private final WorldFractal fractal;

    private final int grass;
    private final int dryGrass;
    private final int snow;
    private final int trunk;
    private final int leaves;
    private final int pine;

    public TreeGenerator( WorldFractal fractal ) {
        this.fractal = fractal;
        this.grass = BlockTypeIndex.findType(new BlockName("grass", "cube"), 1);
        this.dryGrass = BlockTypeIndex.findType(new BlockName("dry-grass", "cube"), 1);
        this.snow = BlockTypeIndex.findType(new BlockName("snow", "cube"), 1);
        this.trunk = BlockTypeIndex.findType(new BlockName("trunk", "cube"), 1);
        this.leaves = BlockTypeIndex.findType(new BlockName("leaves", "cube"), 1);
        this.pine = BlockTypeIndex.findType(new BlockName("pine", "cube"), 1);
    }

    @Override
    public void accept( Tile tile ) {
        TreeLayer layer = tile.get(TreeLayer.class);
        if( layer == null || layer.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        // The terrain size is used for the fluid image too.
        int size = terrain.getSize();

        TileId tileId = tile.getTileId();
        // Mixes the world seed and the tile id, so a tile gets the same trees every time; any long
        // overflow just wraps.
        Random rand = new Random(fractal.getSeed() * 31 + tileId.getId());

        // If size is not a multiple of CELL, the last cell is partial; spots past the end are
        // dropped by the edge test.
        for( int cx = 0; cx < size; cx += CELL ) {
            for( int cz = 0; cz < size; cz += CELL ) {
                // Every cell draws the same numbers whether or not it gets a tree,
                // so one cell's outcome never shifts the others.
                int x = cx + rand.nextInt(CELL);
                int z = cz + rand.nextInt(CELL);
                double roll = rand.nextDouble();
                // Gives 5..10 inclusive, since nextInt's bound is exclusive and needs the +1.
                int height = MIN_HEIGHT + rand.nextInt(MAX_HEIGHT - MIN_HEIGHT + 1);

                // With EDGE 4, spots in the outer four samples on each side are dropped, for
                // example x 0..3 and size-4..size-1.
                if( x < EDGE || z < EDGE || x >= size - EDGE || z >= size - EDGE ) {
                    continue;
                }
                int elevation = terrain.getElevation(x, z);
                // Trees grow only on ground at or above both the sea and any fluid surface.
                if( elevation < WorldFractal.SEA_LEVEL || elevation < fluid.getElevation(x, z) ) {
                    continue;
                }
                int type = terrain.getType(x, z);
                int base = TerrainTypes.getBaseType(type);
                // Scales level 0..3 to 0..1. Level 3 gives grass a 0.25 chance and dry grass 0.08,
                // while snow always keeps at least 0.02.
                double foliage = TerrainTypes.getFoliageLevel(type) / 3.0;
                double chance;
                if( base == grass ) {
                    chance = foliage * 0.25;
                } else if( base == dryGrass ) {
                    chance = foliage * 0.08;
                } else if( base == snow ) {
                    chance = 0.02 + foliage * 0.1;
                } else {
                    chance = 0;
                }
                // nextDouble is in [0, 1), so a chance of 0 never plants a tree.
                if( roll >= chance ) {
                    continue;
                }
                // Frozen ground gets pine crowns whatever its base type.
                int crown = TerrainTypes.isFrozen(type) ? pine : leaves;
                // The trunk starts at the elevation, the first empty cell above the ground.
                layer.addTree(new Tree(x, elevation, z, height, trunk, crown));
            }
        }
    }
}
