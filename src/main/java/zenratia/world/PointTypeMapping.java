package zenratia.world;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;

import java.util.function.IntUnaryOperator;

/**
 *  Maps cells to point cloud indexes: every flora block type (base "flora")
 *  gets its own index from 1 up, in block type order; every other type gives 0,
 *  no point.  The table is made from the block type index when this is
 *  created.
 */
public class PointTypeMapping implements IntUnaryOperator {

    private final int[] indexes;

    public PointTypeMapping() {
        BlockType[] types = BlockTypeIndex.getTypes();
        // Sized to the type count at construction; later types fall outside and give 0.
        indexes = new int[types.length];
        int next = 1;
        for( int i = 0; i < types.length; i++ ) {
            // Null slots are skipped and keep 0.
            if( types[i] != null && "flora".equals(types[i].getName().getBase()) ) {
                // Indexes start at 1 because 0 means no point.
                indexes[i] = next++;
            }
        }
    }

    @Override
    public int applyAsInt( int cell ) {
        int type = MaskUtils.getType(cell);
        // The range check keeps types beyond the table from throwing.
        return type < indexes.length ? indexes[type] : 0;
    }
}
