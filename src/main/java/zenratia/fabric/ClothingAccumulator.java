package zenratia.fabric;

import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Stacks the cell arrays of worn clothing into one outfit.  Each
 *  (x, y) column is a stack of packed FabricUtils cells running up
 *  z and ending at the first 0, the same layout ClothingPainter paints.
 *  Each added garment's columns go on top of what is already there, so
 *  garments added later (outer layers) paint over earlier ones.
 */
public class ClothingAccumulator {

    static Logger log = LoggerFactory.getLogger(ClothingAccumulator.class);

    private CellArray cells;
    /**
     * heights[x][y] is the next free z in that column, which is also the number of cells stacked
     * there so far.
     */
    private int[][] heights;

    public ClothingAccumulator( int sizeX, int sizeY, int sizeZ ) {
        this.cells = new CellArray(sizeX, sizeY, sizeZ);
        this.heights = new int[sizeX][sizeY];
    }

    public void addCells( CellArray garment ) {
        if( garment == null ) {
            log.warn("Skipping missing clothing cells");
            return;
        }
        // Only the x/y area that both arrays share is copied. Garment columns outside the outfit
        // size are dropped.
        int xSize = Math.min(cells.getSizeX(), garment.getSizeX());
        int ySize = Math.min(cells.getSizeY(), garment.getSizeY());
        int zSize = cells.getSizeZ();
        for( int x = 0; x < xSize; x++ ) {
            for( int y = 0; y < ySize; y++ ) {
                // Copying stops at the outfit's top. If a column is at height 30 of 32, only 2
                // cells of a 5-cell garment column land.
                for( int z = 0; z < garment.getSizeZ() && heights[x][y] < zSize; z++ ) {
                    int value = garment.getCell(x, y, z);
                    // A 0 ends the garment's column, so cells above it are never read.
                    if( value == 0 ) {
                        break;
                    }
                    // The post-increment writes at the current height and then raises that column
                    // by one.
                    cells.setCell(x, y, heights[x][y]++, value);
                }
            }
        }
    }

    public CellArray getCells() {
        return cells;
    }
}
