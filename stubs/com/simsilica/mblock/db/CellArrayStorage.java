// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.db;

import com.simsilica.mblock.CellArray;

import java.util.function.Function;

/**
 * Keeps cell arrays by id. store() always gives an id that has, and keeps, exactly
 * the stored content.
 */
public interface CellArrayStorage extends Function<CellArrayId, CellArray> {

    /**
     * Returns null for an unknown id.
     */
    public CellArray get( CellArrayId id );

    public CellArrayId store( CellArray cells );

    @Override
    public default CellArray apply( CellArrayId id ) {
        return get(id);
    }
}
