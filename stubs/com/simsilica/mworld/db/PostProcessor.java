// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

/**
 * A stage that works over a column as it is read through a PostProcColumnDb, and
 * returns the column to hand on.
 */
public interface PostProcessor {

    public ColumnData apply( ColumnData column );
}
