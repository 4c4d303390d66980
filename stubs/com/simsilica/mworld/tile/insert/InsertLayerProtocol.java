// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import java.io.IOException;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;

/**
 * Writes an insert layer: tile id, generation level, then each insert.
 */
public class InsertLayerProtocol implements ObjectProtocol<InsertLayer> {

    @Override
    public void write( InsertLayer layer, BitOutputStream out ) throws IOException {
        out.writeLongBits(layer.getTileId().getId(), 64);
        out.writeBits(layer.getGenerationLevel(), 32);
        out.writeBits(layer.getInserts().size(), 32);
        for( BlockInsert insert : layer.getInserts() ) {
            out.writeBits(insert.world.x, 32);
            out.writeBits(insert.world.y, 32);
            out.writeBits(insert.world.z, 32);
            out.writeLongBits(insert.blockDataId.getId(), 64);
            out.writeBits(insert.carveFlags, 32);
            out.writeBits(insert.xSize, 32);
            out.writeBits(insert.ySize, 32);
            out.writeBits(insert.zSize, 32);
            out.writeBits(insert.aboveGround ? 1 : 0, 1);
            out.writeBits(insert.groundLevel, 32);
            out.writeLongBits(insert.objectId, 64);
        }
    }

    @Override
    public InsertLayer read( BitInputStream in ) throws IOException {
        InsertLayer result = new InsertLayer(new TileId(in.readLongBits(64)));
        int level = in.readBits(32);
        int count = in.readBits(32);
        for( int i = 0; i < count; i++ ) {
            Vec3i world = new Vec3i(in.readBits(32), in.readBits(32), in.readBits(32));
            BlockDataId blockDataId = new BlockDataId(in.readLongBits(64));
            int carveFlags = in.readBits(32);
            int xSize = in.readBits(32);
            int ySize = in.readBits(32);
            int zSize = in.readBits(32);
            boolean aboveGround = in.readBits(1) == 1;
            int groundLevel = in.readBits(32);
            long objectId = in.readLongBits(64);
            result.getInserts().add(new BlockInsert(world, blockDataId, carveFlags, xSize, ySize, zSize,
                                                    aboveGround, groundLevel, objectId));
        }
        result.setGenerationLevel(level);
        return result;
    }
}
