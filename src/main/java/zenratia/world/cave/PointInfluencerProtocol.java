/*
 * Turns a PointInfluencer into bits and back with the MorphologyIo helpers. The read order must
 * match the write order.
 */
package zenratia.world.cave;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import static zenratia.world.MorphologyIo.*;

/**
 * Writes a PointInfluencer as its center and radius, each value a 64 bit double.
 */
public class PointInfluencerProtocol implements ObjectProtocol<PointInfluencer> {

    @Override
    public void write( PointInfluencer value, BitOutputStream out ) throws IOException {
        writeVec(value.center, out);
        writeDouble(value.radius, out);
    }

    @Override
    public PointInfluencer read( BitInputStream in ) throws IOException {
        Vec3d center = readVec(in);
        // The radius follows the center, matching the order in write.
        return new PointInfluencer(center, readDouble(in));
    }
}
