package zenratia.world;

import java.util.function.IntBinaryOperator;

/**
 *  Merges an insert's cell with the cell already in the column: the inserted
 *  block replaces whatever was generated there before (ground, flora or trees).
 */
public class InsertBlockMerge implements IntBinaryOperator {

    public InsertBlockMerge() {
    }

    @Override
    public int applyAsInt( int existing, int inserted ) {
        // The existing cell is ignored, so even an empty inserted cell clears what was there.
        return inserted;
    }
}
