// Stand-in for the body position library: written from this project's calls.
package com.simsilica.bpos;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.IndexedField;

/**
 *  The cell of the large-object grid an entity is in.
 */
public class LargeGridCell implements EntityComponent {

    @IndexedField
    private long cellId;

    private LargeGridCell() {
    }

    public LargeGridCell( long cellId ) {
        this.cellId = cellId;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return cellId == ((LargeGridCell)o).cellId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(cellId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("cellId", cellId)
                .toString();
    }
}
