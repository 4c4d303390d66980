package zenratia.world.cave;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

/**
 * Writes a LineInfluencer as its start, end and radius, each value a 64 bit double.
 */
public class LineInfluencerProtocol implements ObjectProtocol<LineInfluencer> {

    @Override
    public void write( LineInfluencer value, BitOutputStream out ) throws IOException {
        writeVec(value.start, out);
        writeVec(value.end, out);
        writeDouble(value.radius, out);
    }

    @Override
    public LineInfluencer read( BitInputStream in ) throws IOException {
        Vec3d start = readVec(in);
        Vec3d end = readVec(in);
        return new LineInfluencer(start, end, readDouble(in));
    }

    private static void writeVec( Vec3d v, BitOutputStream out ) throws IOException {
        writeDouble(v.x, out);
        writeDouble(v.y, out);
        writeDouble(v.z, out);
    }

    private static Vec3d readVec( BitInputStream in ) throws IOException {
        return new Vec3d(readDouble(in), readDouble(in), readDouble(in));
    }

    private static void writeDouble( double d, BitOutputStream out ) throws IOException {
        out.writeLongBits(Double.doubleToLongBits(d), 64);
    }

    private static double readDouble( BitInputStream in ) throws IOException {
        return Double.longBitsToDouble(in.readLongBits(64));
    }
}
