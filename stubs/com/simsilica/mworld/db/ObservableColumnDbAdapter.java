// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

/**
 * Makes any column DB observable. A failing listener is logged.
 */
public class ObservableColumnDbAdapter implements ObservableColumnDb {

    static Logger log = LoggerFactory.getLogger(ObservableColumnDbAdapter.class);

    private final ColumnDb delegate;
    private final List<Consumer<ColumnId>> listeners = new CopyOnWriteArrayList<>();

    public ObservableColumnDbAdapter( ColumnDb delegate ) {
        this.delegate = delegate;
    }

    @Override
    public void addListener( Consumer<ColumnId> listener ) {
        listeners.add(listener);
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        return delegate.getColumn(id);
    }

    @Override
    public void storeColumn( ColumnData column ) {
        delegate.storeColumn(column);
        fireChanged(column.getColumnId());
    }

    @Override
    public void resetColumn( ColumnId id ) {
        delegate.resetColumn(id);
        fireChanged(id);
    }

    @Override
    public void terminate() {
        delegate.terminate();
    }

    protected void fireChanged( ColumnId id ) {
        for( Consumer<ColumnId> l : listeners ) {
            try {
                l.accept(id);
            } catch( RuntimeException e ) {
                log.error("Error notifying:" + l + " of change to:" + id, e);
            }
        }
    }
}
