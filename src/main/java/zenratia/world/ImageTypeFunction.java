package zenratia.world;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;

import java.util.function.IntUnaryOperator;

/**
 *  Gives the terrain image type (see TerrainTypes) for a top cell of the world:
 *  the cell's block type as the base type, frozen for snow.
 */
public class ImageTypeFunction implements IntUnaryOperator {

    private final int snow;

    public ImageTypeFunction() {
        // The snow type is looked up once here; a cell whose type equals it is marked frozen.
        this.snow = BlockTypeIndex.findType(new BlockName("snow", "cube"), -1);
    }

    @Override
    public int applyAsInt( int cell ) {
        int type = MaskUtils.getType(cell);
        // Foliage and wetness are always 0 here; only the base type and frost come from the cell.
        return TerrainTypes.encode(type, 0, 0, type == snow);
    }
}
