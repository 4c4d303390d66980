/*
 * Turns a LineInfluencer into bits and back using the MorphologyIo helpers. read must take the
 * fields in the same order that write emits them.
 */
package zenratia.world.cave;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import static zenratia.world.MorphologyIo.*;

/**
 * Writes a LineInfluencer as its start, end and radius, each value a 64 bit double.
 */
public class LineInfluencerProtocol implements ObjectProtocol<LineInfluencer> {

    @Override
    public void write( LineInfluencer value, BitOutputStream out ) throws IOException {
        // Any change to this order, or an added field, makes data written earlier unreadable.
        writeVec(value.start, out);
        writeVec(value.end, out);
        writeDouble(value.radius, out);
    }

    @Override
    public LineInfluencer read( BitInputStream in ) throws IOException {
        Vec3d start = readVec(in);
        Vec3d end = readVec(in);
        // The radius is read last, after both vectors, just as write puts it last.
        return new LineInfluencer(start, end, readDouble(in));
    }
}
