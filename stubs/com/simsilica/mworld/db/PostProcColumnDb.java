// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

/**
 * Passes every column read from the wrapped DB through a post processor.
 */
public class PostProcColumnDb implements ColumnDb {

    private final ColumnDb delegate;
    private final PostProcessor processor;

    public PostProcColumnDb( ColumnDb delegate, PostProcessor processor ) {
        this.delegate = delegate;
        this.processor = processor;
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        return processor.apply(delegate.getColumn(id));
    }

    @Override
    public void storeColumn( ColumnData column ) {
        delegate.storeColumn(column);
    }

    @Override
    public void resetColumn( ColumnId id ) {
        delegate.resetColumn(id);
    }

    @Override
    public void terminate() {
        delegate.terminate();
    }
}
