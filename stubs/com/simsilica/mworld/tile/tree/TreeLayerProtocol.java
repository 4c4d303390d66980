// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.tree;

import java.io.IOException;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;

/**
 * Writes a tree layer: tile id, then each tree.
 */
public class TreeLayerProtocol implements ObjectProtocol<TreeLayer> {

    @Override
    public void write( TreeLayer layer, BitOutputStream out ) throws IOException {
        out.writeLongBits(layer.getTileId().getId(), 64);
        out.writeBits(layer.getTrees().size(), 32);
        for( Tree tree : layer.getTrees() ) {
            out.writeBits(tree.x, 32);
            out.writeBits(tree.y, 32);
            out.writeBits(tree.z, 32);
            out.writeBits(tree.height, 32);
            out.writeBits(tree.trunkType, 32);
            out.writeBits(tree.leavesType, 32);
        }
    }

    @Override
    public TreeLayer read( BitInputStream in ) throws IOException {
        TreeLayer result = new TreeLayer(new TileId(in.readLongBits(64)));
        int count = in.readBits(32);
        for( int i = 0; i < count; i++ ) {
            result.getTrees().add(new Tree(in.readBits(32), in.readBits(32), in.readBits(32),
                                           in.readBits(32), in.readBits(32), in.readBits(32)));
        }
        return result;
    }
}
