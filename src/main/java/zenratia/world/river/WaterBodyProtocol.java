/*
 * Turns a WaterBody into bits and back with the MorphologyIo helpers. read takes the fields in the
 * same order that write emits them.
 */
package zenratia.world.river;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import static zenratia.world.MorphologyIo.*;

/**
 * Writes a WaterBody as its center, radius and depth, each value a 64 bit double.
 */
public class WaterBodyProtocol implements ObjectProtocol<WaterBody> {

    @Override
    public void write( WaterBody value, BitOutputStream out ) throws IOException {
        // Changing this order breaks reading of data already written.
        writeVec(value.center, out);
        writeDouble(value.radius, out);
        writeDouble(value.depth, out);
    }

    @Override
    public WaterBody read( BitInputStream in ) throws IOException {
        Vec3d center = readVec(in);
        double radius = readDouble(in);
        // Radius is read into a local so that it is taken before depth.
        return new WaterBody(center, radius, readDouble(in));
    }
}
