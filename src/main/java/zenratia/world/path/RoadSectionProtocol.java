/*
 * Turns a RoadSection into bits and back with the MorphologyIo helpers. read must take the fields
 * in the order that write emits them.
 */
package zenratia.world.path;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import static zenratia.world.MorphologyIo.*;

/**
 * Writes a RoadSection as its start, end and width, each value a 64 bit double.
 */
public class RoadSectionProtocol implements ObjectProtocol<RoadSection> {

    @Override
    public void write( RoadSection value, BitOutputStream out ) throws IOException {
        // Changing this order breaks reading of data already written.
        writeVec(value.start, out);
        writeVec(value.end, out);
        writeDouble(value.width, out);
    }

    @Override
    public RoadSection read( BitInputStream in ) throws IOException {
        Vec3d start = readVec(in);
        Vec3d end = readVec(in);
        // The width comes last, after both vectors, as write puts it.
        return new RoadSection(start, end, readDouble(in));
    }
}
