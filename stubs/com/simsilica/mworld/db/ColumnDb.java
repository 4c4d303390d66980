// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

/**
 * A source of world columns.
 */
public interface ColumnDb {

    public ColumnData getColumn( ColumnId id );

    /**
     * Tells the DB that a column it handed out was changed, so that it is saved.
     */
    public void storeColumn( ColumnData column );

    /**
     * Forgets the stored column so that the next getColumn generates it again.
     */
    public void resetColumn( ColumnId id );

    /**
     * Saves anything still pending.
     */
    public void terminate();
}
