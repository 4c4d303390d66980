// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.ColumnData;

/**
 * One step of generating a column from its high resolution tile. Returns true
 * when it changed the column.
 */
public interface TileColumnProcessor {

    public boolean apply( ColumnData column, Tile tile );
}
