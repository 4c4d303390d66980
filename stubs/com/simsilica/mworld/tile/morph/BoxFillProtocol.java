// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import java.io.IOException;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

public class BoxFillProtocol implements ObjectProtocol<BoxFill> {

    @Override
    public void write( BoxFill fill, BitOutputStream out ) throws IOException {
        writeVec(fill.min, out);
        writeVec(fill.max, out);
        out.writeBits(fill.value, 32);
    }

    @Override
    public BoxFill read( BitInputStream in ) throws IOException {
        Vec3i min = readVec(in);
        Vec3i max = readVec(in);
        return new BoxFill(min, max, in.readBits(32));
    }

    private static void writeVec( Vec3i v, BitOutputStream out ) throws IOException {
        out.writeBits(v.x, 32);
        out.writeBits(v.y, 32);
        out.writeBits(v.z, 32);
    }

    private static Vec3i readVec( BitInputStream in ) throws IOException {
        return new Vec3i(in.readBits(32), in.readBits(32), in.readBits(32));
    }
}
