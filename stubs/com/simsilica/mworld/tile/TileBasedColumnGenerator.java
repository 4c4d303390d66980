// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

/**
 * Generates a column by running the column processors, in order, over an empty
 * column and the high resolution tile that holds it.
 */
public class TileBasedColumnGenerator implements Function<ColumnId, ColumnData> {

    static Logger log = LoggerFactory.getLogger(TileBasedColumnGenerator.class);

    private final TileManager tileManager;
    private final int leafCount;
    private final TileColumnProcessor[] processors;

    public TileBasedColumnGenerator( TileManager tileManager, int leafCount, TileColumnProcessor... processors ) {
        this.tileManager = tileManager;
        this.leafCount = leafCount;
        this.processors = processors;
    }

    @Override
    public ColumnData apply( ColumnId id ) {
        long start = System.nanoTime();
        Tile tile = tileManager.getTile(id.getTileId(), Resolution.High);
        ColumnData result = new ColumnData(id, leafCount);
        for( TileColumnProcessor p : processors ) {
            p.apply(result, tile);
        }
        long end = System.nanoTime();
        log.debug(String.format("Generated column %s in %.03f ms", id, (end - start) / 1000000.0));
        return result;
    }
}
