// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import java.io.IOException;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

public class SphereFillProtocol implements ObjectProtocol<SphereFill> {

    @Override
    public void write( SphereFill fill, BitOutputStream out ) throws IOException {
        writeDouble(fill.center.x, out);
        writeDouble(fill.center.y, out);
        writeDouble(fill.center.z, out);
        writeDouble(fill.radius, out);
        out.writeBits(fill.value, 32);
    }

    @Override
    public SphereFill read( BitInputStream in ) throws IOException {
        Vec3d center = new Vec3d(readDouble(in), readDouble(in), readDouble(in));
        double radius = readDouble(in);
        return new SphereFill(center, radius, in.readBits(32));
    }

    private static void writeDouble( double d, BitOutputStream out ) throws IOException {
        out.writeLongBits(Double.doubleToLongBits(d), 64);
    }

    private static double readDouble( BitInputStream in ) throws IOException {
        return Double.longBitsToDouble(in.readLongBits(64));
    }
}
