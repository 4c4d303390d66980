// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.io;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.CellArray;

/**
 * A block object as read from a blocks file.
 */
public class BlockObject {

    public CellArray cells;

    public BlockObject( CellArray cells ) {
        this.cells = cells;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("cells", cells)
                .toString();
    }
}
