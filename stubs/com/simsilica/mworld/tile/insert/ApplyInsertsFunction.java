// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import java.util.function.Function;
import java.util.function.IntUnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

/**
 * Puts the inserts of a high resolution tile into its terrain image: for every x, z
 * of an insert inside the tile that holds any cell, the top of the insert and the
 * image type of its top block (from the type function) go to the merge.
 */
public class ApplyInsertsFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(ApplyInsertsFunction.class);

    private final Function<BlockDataId, BlockData> blocks;
    private final IntUnaryOperator typeFunction;
    private final TerrainMerge merge;

    public ApplyInsertsFunction( Function<BlockDataId, BlockData> blocks, IntUnaryOperator typeFunction,
                                 TerrainMerge merge ) {
        this.blocks = blocks;
        this.typeFunction = typeFunction;
        this.merge = merge;
    }

    @Override
    public void accept( Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        if( layer == null || tile.getResolution() != Resolution.High ) {
            return;
        }
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        Vec3i origin = tile.getTileId().getWorld(null);
        int size = terrain.getSize();
        for( BlockInsert insert : layer.getInserts() ) {
            BlockData data = blocks.apply(insert.blockDataId);
            if( data == null ) {
                log.warn("No block data for:" + insert);
                continue;
            }
            CellArray cells = data.getCells();
            for( int i = 0; i < cells.getSizeX(); i++ ) {
                int x = insert.world.x + i - origin.x;
                if( x < 0 || x >= size ) {
                    continue;
                }
                for( int k = 0; k < cells.getSizeZ(); k++ ) {
                    int z = insert.world.z + k - origin.z;
                    if( z < 0 || z >= size ) {
                        continue;
                    }
                    for( int j = cells.getSizeY() - 1; j >= 0; j-- ) {
                        int type = MaskUtils.getType(cells.getCell(i, j, k));
                        if( type != 0 ) {
                            merge.merge(terrain, x, z, insert.world.y + j + 1, typeFunction.applyAsInt(type));
                            break;
                        }
                    }
                }
            }
        }
    }
}
