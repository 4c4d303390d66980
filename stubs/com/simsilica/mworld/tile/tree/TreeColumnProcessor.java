// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

/**
 * Writes the trees of the tile into the column: a trunk straight up from the tree's
 * base, and a ball of leaves around its top. Only empty cells are filled, tagged
 * CellGenType.Tree.
 */
public class TreeColumnProcessor implements TileColumnProcessor {

    private static final int SIZE = 32;

    @Override
    public boolean apply( ColumnData column, Tile tile ) {
        TreeLayer layer = tile.get(TreeLayer.class);
        if( layer == null ) {
            return false;
        }
        Vec3i local = column.getColumnId().getTileLocal(null);
        boolean changed = false;
        for( Tree tree : layer.getTrees() ) {
            int r = tree.getCrownRadius();
            int x0 = tree.x - local.x;
            int z0 = tree.z - local.z;
            if( x0 + r < 0 || x0 - r >= SIZE || z0 + r < 0 || z0 - r >= SIZE ) {
                continue;
            }
            int top = tree.y + tree.height - 1;
            if( x0 >= 0 && x0 < SIZE && z0 >= 0 && z0 < SIZE ) {
                int trunk = CellGenType.Tree.apply(tree.trunkType);
                for( int y = tree.y; y <= top; y++ ) {
                    changed |= fill(column, x0, y, z0, trunk);
                }
            }
            int leaves = CellGenType.Tree.apply(tree.leavesType);
            for( int x = x0 - r; x <= x0 + r; x++ ) {
                for( int z = z0 - r; z <= z0 + r; z++ ) {
                    if( x < 0 || x >= SIZE || z < 0 || z >= SIZE ) {
                        continue;
                    }
                    for( int y = top - r; y <= top + r; y++ ) {
                        int dx = x - x0;
                        int dy = y - top;
                        int dz = z - z0;
                        if( dx * dx + dy * dy + dz * dz <= r * r ) {
                            changed |= fill(column, x, y, z, leaves);
                        }
                    }
                }
            }
        }
        return changed;
    }

    private boolean fill( ColumnData column, int x, int y, int z, int value ) {
        if( column.getLeafData(y) == null || column.getCell(x, y, z) != 0 ) {
            return false;
        }
        column.setCell(x, y, z, value);
        return true;
    }
}
