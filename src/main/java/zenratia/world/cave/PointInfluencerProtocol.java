package zenratia.world.cave;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

/**
 * Writes a PointInfluencer as its center and radius, each value a 64 bit double.
 */
public class PointInfluencerProtocol implements ObjectProtocol<PointInfluencer> {

    @Override
    public void write( PointInfluencer value, BitOutputStream out ) throws IOException {
        writeDouble(value.center.x, out);
        writeDouble(value.center.y, out);
        writeDouble(value.center.z, out);
        writeDouble(value.radius, out);
    }

    @Override
    public PointInfluencer read( BitInputStream in ) throws IOException {
        Vec3d center = new Vec3d(readDouble(in), readDouble(in), readDouble(in));
        return new PointInfluencer(center, readDouble(in));
    }

    private static void writeDouble( double d, BitOutputStream out ) throws IOException {
        out.writeLongBits(Double.doubleToLongBits(d), 64);
    }

    private static double readDouble( BitInputStream in ) throws IOException {
        return Double.longBitsToDouble(in.readLongBits(64));
    }
}
