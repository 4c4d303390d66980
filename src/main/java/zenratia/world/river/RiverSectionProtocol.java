/*
 * Turns a RiverSection into bits and back with the MorphologyIo helpers. The two widths and the
 * depth are all doubles of the same kind, so a mismatch in order would still read without error
 * but give wrong values.
 */
package zenratia.world.river;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import static zenratia.world.MorphologyIo.*;

/**
 * Writes a RiverSection as its start, end, start width, end width and depth, each value a 64 bit
 * double.
 */
public class RiverSectionProtocol implements ObjectProtocol<RiverSection> {

    @Override
    public void write( RiverSection value, BitOutputStream out ) throws IOException {
        // Read must follow this exact order, since nothing in the stream marks which value is
        // which.
        writeVec(value.start, out);
        writeVec(value.end, out);
        writeDouble(value.startWidth, out);
        writeDouble(value.endWidth, out);
        writeDouble(value.depth, out);
    }

    @Override
    public RiverSection read( BitInputStream in ) throws IOException {
        Vec3d start = readVec(in);
        Vec3d end = readVec(in);
        double startWidth = readDouble(in);
        double endWidth = readDouble(in);
        // Depth is read last, after the locals have taken the start width and then the end width,
        // matching write.
        return new RiverSection(start, end, startWidth, endWidth, readDouble(in));
    }
}
