// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

/**
 * The cell mask stage. The plain world does not recompute cell side masks, so
 * the column passes through unchanged.
 */
public class MaskPostProcessor implements PostProcessor {

    @Override
    public ColumnData apply( ColumnData column ) {
        return column;
    }
}
