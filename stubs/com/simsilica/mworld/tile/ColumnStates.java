// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.util.BitSet;

import com.google.common.base.MoreObjects;

/**
 * The dirty flags of the 1024 column bins of one tile.
 */
public class ColumnStates {

    private final BitSet dirty = new BitSet();

    /**
     * Marks a bin dirty, returning true if it was not dirty before.
     */
    public synchronized boolean markDirty( short bin ) {
        if( dirty.get(bin) ) {
            return false;
        }
        dirty.set(bin);
        return true;
    }

    @Override
    public synchronized String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dirty", dirty.cardinality())
                .toString();
    }
}
