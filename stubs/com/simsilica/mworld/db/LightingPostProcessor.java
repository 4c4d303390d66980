// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

/**
 * The last lighting stage (light spread between columns). The plain world
 * computes no light, so the column passes through unchanged.
 */
public class LightingPostProcessor implements PostProcessor {

    @Override
    public ColumnData apply( ColumnData column ) {
        return column;
    }
}
