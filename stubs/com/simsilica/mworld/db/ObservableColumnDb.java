// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import java.util.function.Consumer;

import com.simsilica.mworld.ColumnId;

/**
 * A column DB that tells listeners about every column stored or reset through it.
 */
public interface ObservableColumnDb extends ColumnDb {

    public void addListener( Consumer<ColumnId> listener );
}
