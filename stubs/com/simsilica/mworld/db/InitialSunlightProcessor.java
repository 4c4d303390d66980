// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

/**
 * The first lighting stage (sunlight from above). The plain world computes no
 * light, so the column passes through unchanged.
 */
public class InitialSunlightProcessor implements PostProcessor {

    @Override
    public ColumnData apply( ColumnData column ) {
        return column;
    }
}
