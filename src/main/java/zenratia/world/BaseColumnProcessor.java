package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;
import com.simsilica.mworld.tile.TileManager;

/**
 *  The first column processor: builds the ground of a new column from its
 *  tile's images.  At each x, z the ground reaches up to the terrain elevation
 *  (the first empty cell): the top block is the terrain type's base block, then
 *  a few blocks of soil (the world fractal's soil depth: sand under sand, stone
 *  under stone, dirt under everything else) and stone below.  Above the ground,
 *  fluid fills the cells up to the fluid image's elevation.  Every cell is
 *  tagged CellGenType.Terrain.
 */
public class BaseColumnProcessor implements TileColumnProcessor {

    /**
     * Cells per leaf side. It must be a power of two so that y & (SIZE - 1) equals y % SIZE.
     */
    private static final int SIZE = 32;

    // The fluid level of a full cell, in bits 8-15 of a fluid value.
    private static final int FULL = 0xff;

    private final WorldFractal fractal;

    private final int sand;
    private final int dirt;
    private final int stone;

    /**
     *  The tile manager is not needed here: the column generator hands each
     *  column its high resolution tile.
     */
    public BaseColumnProcessor( WorldFractal fractal, TileManager tileManager ) {
        this.fractal = fractal;
        this.sand = BlockTypeIndex.findType(new BlockName("sand", "cube"), 1);
        this.dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1);
        this.stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1);
    }

    @Override
    public boolean apply( ColumnData column, Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluids = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        // World coordinates feed the fractal; tile-local coordinates index the tile images.
        Vec3i world = column.getColumnId().getWorld(null);
        Vec3i local = column.getColumnId().getTileLocal(null);
        // The column height in cells; for example, 8 leaves give 256.
        int height = column.getLeafCount() * SIZE;

        int stoneCell = CellGenType.Terrain.apply(stone);
        boolean changed = false;
        for( int i = 0; i < SIZE; i++ ) {
            for( int k = 0; k < SIZE; k++ ) {
                int xp = local.x + i;
                int zp = local.z + k;
                // Capped at the column height so no write goes above the column. An elevation of 0
                // or less writes no ground.
                int elevation = Math.min(height, terrain.getElevation(xp, zp));

                int top = TerrainTypes.getBaseType(terrain.getType(xp, zp));
                // A base type of 0 is replaced by dirt.
                if( top == 0 ) {
                    top = dirt;
                }
                int soil = top == sand || top == stone ? top : dirt;
                // For example, elevation 10 and soil depth 3 give a soil bottom of 6: y 9 is the
                // top block, y 6 to 8 soil, and y 0 to 5 stone.
                int soilBottom = elevation - 1 - fractal.getSoilDepth(world.x + i, world.z + k);
                int topCell = CellGenType.Terrain.apply(top);
                int soilCell = CellGenType.Terrain.apply(soil);

                for( int y = 0; y < elevation; y++ ) {
                    int cell;
                    if( y == elevation - 1 ) {
                        cell = topCell;
                    } else if( y >= soilBottom ) {
                        cell = soilCell;
                    } else {
                        cell = stoneCell;
                    }
                    // y & 31 is the row inside the leaf that holds y; for example, y 40 is row 8.
                    column.getLeafData(y).setCell(i, y & (SIZE - 1), k, cell);
                    changed = true;
                }

                int fluidTop = Math.min(height, fluids.getElevation(xp, zp));
                // Fluid fills only cells above the ground; where the fluid elevation is not higher
                // than the ground, there is none.
                if( fluidTop > elevation ) {
                    int fluidType = fluids.getType(xp, zp);
                    if( fluidType == 0 ) {
                        // A fluid type of 0 is replaced by water.
                        fluidType = TerrainElevationGenerator.WATER;
                    }
                    // The type sits in the low bits and the full level in bits 8-15; for example,
                    // type 5 gives 0xff05.
                    int fluid = fluidType | (FULL << 8);
                    // Math.max keeps a negative ground elevation from starting below the column's
                    // first cell.
                    for( int y = Math.max(0, elevation); y < fluidTop; y++ ) {
                        LeafData leaf = column.getLeafData(y);
                        leaf.setFluid(i, y & (SIZE - 1), k, fluid);
                        changed = true;
                    }
                }
            }
        }
        // True only if at least one cell or fluid value was written.
        return changed;
    }
}
