package zenratia.world;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;

import java.io.IOException;

/**
 * Reads and writes the values of the world's morphology protocols: each double as its 64 bits,
 * a vector as its x, y and z.
 */
public class MorphologyIo {

    public static void writeVec( Vec3d v, BitOutputStream out ) throws IOException {
        // Order x, y, z; readVec must read in the same order.
        writeDouble(v.x, out);
        writeDouble(v.y, out);
        writeDouble(v.z, out);
    }

    public static Vec3d readVec( BitInputStream in ) throws IOException {
        // Java evaluates arguments left to right, so x, y and z come back in the order writeVec
        // wrote them.
        return new Vec3d(readDouble(in), readDouble(in), readDouble(in));
    }

    public static void writeDouble( double d, BitOutputStream out ) throws IOException {
        // Raw bits, so NaN and negative zero come back exactly.
        out.writeLongBits(Double.doubleToLongBits(d), 64);
    }

    public static double readDouble( BitInputStream in ) throws IOException {
        return Double.longBitsToDouble(in.readLongBits(64));
    }
}
