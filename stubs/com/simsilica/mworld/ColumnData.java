// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;

/**
 * A column of leaves stacked from y = 0, each 32 cells high. Fluids are held by
 * the same leaves as the cells.
 */
public class ColumnData {

    private static final int SIZE = LeafId.SIZE;

    private final ColumnId columnId;
    private final LeafData[] leaves;

    public ColumnData( ColumnId columnId, int leafCount ) {
        this.columnId = columnId;
        this.leaves = new LeafData[leafCount];
        Vec3i world = columnId.getWorld(null);
        for( int i = 0; i < leafCount; i++ ) {
            leaves[i] = new LeafData(new LeafId(world.x / SIZE, i, world.z / SIZE));
        }
    }

    public ColumnId getColumnId() {
        return columnId;
    }

    public int getLeafCount() {
        return leaves.length;
    }

    /**
     * The leaf holding world height worldY, or null outside the column.
     */
    public LeafData getLeafData( int worldY ) {
        int i = Math.floorDiv(worldY, SIZE);
        if( i < 0 || i >= leaves.length ) {
            return null;
        }
        return leaves[i];
    }

    /**
     * The leaf whose fluid values cover world height worldY, or null outside the column.
     */
    public LeafData getFluidData( int worldY ) {
        return getLeafData(worldY);
    }

    /**
     * The cell at column-local x, z and world y; 0 outside the column.
     */
    public int getCell( int x, int worldY, int z ) {
        LeafData leaf = getLeafData(worldY);
        return leaf == null ? 0 : leaf.getCell(x, worldY & (SIZE - 1), z);
    }

    /**
     * Sets the cell at column-local x, z and world y; ignored outside the column.
     */
    public void setCell( int x, int worldY, int z, int value ) {
        LeafData leaf = getLeafData(worldY);
        if( leaf != null ) {
            leaf.setCell(x, worldY & (SIZE - 1), z, value);
        }
    }

    public void write( DataOutputStream out ) throws IOException {
        out.writeLong(columnId.getId());
        out.writeInt(leaves.length);
        for( LeafData leaf : leaves ) {
            leaf.write(out);
        }
    }

    /**
     * Reads a column written by write().
     */
    public static ColumnData read( DataInputStream in ) throws IOException {
        ColumnData result = new ColumnData(new ColumnId(in.readLong()), in.readInt());
        for( LeafData leaf : result.leaves ) {
            leaf.read(in);
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("columnId", columnId)
                .add("leaves", leaves.length)
                .toString();
    }
}
