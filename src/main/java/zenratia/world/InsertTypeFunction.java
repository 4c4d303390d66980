package zenratia.world;

import java.util.function.IntUnaryOperator;

/**
 *  Gives the terrain image type for the top block of an insert: the block type
 *  itself as the base type, with no foliage and no wetness, since the ground
 *  there is built over.
 */
public class InsertTypeFunction implements IntUnaryOperator {

    public InsertTypeFunction() {
    }

    @Override
    public int applyAsInt( int blockType ) {
        return TerrainTypes.encode(blockType, 0, 0, false);
    }
}
