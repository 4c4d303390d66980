/*
 * Turns a WallInfluencer into bits and back with the MorphologyIo helpers. read takes the fields
 * in the same order that write emits them.
 */
package zenratia.world.cave;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import static zenratia.world.MorphologyIo.*;

/**
 * Writes a WallInfluencer as its start, end, thickness and height, each value a 64 bit double.
 */
public class WallInfluencerProtocol implements ObjectProtocol<WallInfluencer> {

    @Override
    public void write( WallInfluencer value, BitOutputStream out ) throws IOException {
        // Reordering these writes, or adding to them, breaks reading of data already written.
        writeVec(value.start, out);
        writeVec(value.end, out);
        writeDouble(value.thickness, out);
        writeDouble(value.height, out);
    }

    @Override
    public WallInfluencer read( BitInputStream in ) throws IOException {
        Vec3d start = readVec(in);
        Vec3d end = readVec(in);
        double thickness = readDouble(in);
        // Thickness is read into a local first so that it is taken before height, the order in
        // which write emits them.
        return new WallInfluencer(start, end, thickness, readDouble(in));
    }
}
