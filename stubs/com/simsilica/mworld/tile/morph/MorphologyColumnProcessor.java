// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

/**
 * Lets each morphology of the tile's layer change the column cells inside its area,
 * in order.
 */
public class MorphologyColumnProcessor implements TileColumnProcessor {

    private static final int SIZE = 32;

    @Override
    public boolean apply( ColumnData column, Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null ) {
            return false;
        }
        Vec3i origin = column.getColumnId().getWorld(null);
        int height = column.getLeafCount() * SIZE;
        boolean changed = false;
        for( Morphology m : layer.getMorphology() ) {
            Vec3i min = m.getMin();
            Vec3i max = m.getMax();
            int xMin = Math.max(min.x, origin.x);
            int xMax = Math.min(max.x, origin.x + SIZE);
            int zMin = Math.max(min.z, origin.z);
            int zMax = Math.min(max.z, origin.z + SIZE);
            int yMin = Math.max(min.y, 0);
            int yMax = Math.min(max.y, height);
            for( int y = yMin; y < yMax; y++ ) {
                LeafData leaf = column.getLeafData(y);
                int ly = y & (SIZE - 1);
                for( int x = xMin; x < xMax; x++ ) {
                    for( int z = zMin; z < zMax; z++ ) {
                        int cell = leaf.getCell(x - origin.x, ly, z - origin.z);
                        int result = m.applyCell(x, y, z, cell);
                        if( result != cell ) {
                            leaf.setCell(x - origin.x, ly, z - origin.z, result);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }
}
