// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

/**
 * Writes the inserts of the tile into the column. A non-empty insert cell, tagged
 * CellGenType.Insert, is merged with the cell already there by cellMerge
 * (existing, inserted) -> result. An empty insert cell clears the cell there when
 * the insert's carve flags ask for it at that height. Insert fluids, when the block
 * data has them and a fluid merge is given, are merged the same way.
 */
public class InsertColumnProcessor implements TileColumnProcessor {

    static Logger log = LoggerFactory.getLogger(InsertColumnProcessor.class);

    private static final int SIZE = 32;

    private final Function<BlockDataId, BlockData> blocks;
    private final IntBinaryOperator cellMerge;
    private final IntBinaryOperator fluidMerge;

    public InsertColumnProcessor( Function<BlockDataId, BlockData> blocks, IntBinaryOperator cellMerge,
                                  IntBinaryOperator fluidMerge ) {
        this.blocks = blocks;
        this.cellMerge = cellMerge;
        this.fluidMerge = fluidMerge;
    }

    @Override
    public boolean apply( ColumnData column, Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        if( layer == null ) {
            return false;
        }
        Vec3i origin = column.getColumnId().getWorld(null);
        boolean changed = false;
        for( BlockInsert insert : layer.getInserts() ) {
            if( insert.world.x >= origin.x + SIZE || insert.world.x + insert.xSize <= origin.x
                || insert.world.z >= origin.z + SIZE || insert.world.z + insert.zSize <= origin.z ) {
                continue;
            }
            BlockData data = blocks.apply(insert.blockDataId);
            if( data == null ) {
                log.warn("No block data for:" + insert);
                continue;
            }
            changed |= insert(column, origin, insert, data);
        }
        return changed;
    }

    protected boolean insert( ColumnData column, Vec3i origin, BlockInsert insert, BlockData data ) {
        CellArray cells = data.getCells();
        CellArray fluids = fluidMerge == null ? null : data.getFluids();
        boolean changed = false;
        for( int i = 0; i < cells.getSizeX(); i++ ) {
            int x = insert.world.x + i - origin.x;
            if( x < 0 || x >= SIZE ) {
                continue;
            }
            for( int k = 0; k < cells.getSizeZ(); k++ ) {
                int z = insert.world.z + k - origin.z;
                if( z < 0 || z >= SIZE ) {
                    continue;
                }
                for( int j = 0; j < cells.getSizeY(); j++ ) {
                    int y = insert.world.y + j;
                    LeafData leaf = column.getLeafData(y);
                    if( leaf == null ) {
                        continue;
                    }
                    int ly = y & (SIZE - 1);
                    int existing = leaf.getCell(x, ly, z);
                    int value = cells.getCell(i, j, k);
                    int result;
                    if( value != 0 ) {
                        result = cellMerge.applyAsInt(existing, CellGenType.Insert.apply(value));
                    } else if( isCarved(insert, j) ) {
                        result = 0;
                    } else {
                        result = existing;
                    }
                    if( result != existing ) {
                        leaf.setCell(x, ly, z, result);
                        changed = true;
                    }
                    if( fluids != null ) {
                        int fluid = fluids.getCell(i, j, k);
                        if( fluid != 0 ) {
                            leaf.setFluid(x, ly, z, fluidMerge.applyAsInt(leaf.getFluid(x, ly, z), fluid));
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    private boolean isCarved( BlockInsert insert, int j ) {
        if( j >= insert.groundLevel ) {
            return (insert.carveFlags & BlockInsert.CARVE_ABOVE) != 0;
        }
        return (insert.carveFlags & BlockInsert.CARVE_BELOW) != 0;
    }
}
