// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

/**
 * A block of cells that inserts place into the world, with optional fluids of the
 * same size and marked points inside it.
 */
public class BlockData {

    private final CellArray cells;
    private final CellArray fluids;
    private final Vec3i[] points;

    public BlockData( CellArray cells, CellArray fluids, Vec3i[] points ) {
        this.cells = cells;
        this.fluids = fluids;
        this.points = points;
    }

    public CellArray getCells() {
        return cells;
    }

    /**
     * The fluids of the block, or null for none.
     */
    public CellArray getFluids() {
        return fluids;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("size", cells == null ? null : cells.getSize())
                .add("points", points == null ? 0 : points.length)
                .toString();
    }
}
