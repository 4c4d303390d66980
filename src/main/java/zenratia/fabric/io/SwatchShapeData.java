/*
 * Holds a table of swatch shapes with the position of one shape marked as bad, and moves it
 * between memory, streams, byte arrays and files using Java object serialization. store and load
 * write and read the same three values in the same order (a format version, the shape array, then
 * the bad index), so the two must change together. update merges a newer table into this one while
 * keeping every existing shape at its current position, so indices into the array stay stable
 * across updates. writeIndex prints those positions as text.
 */
package zenratia.fabric.io;

import com.google.common.base.Charsets;
import com.simsilica.mblock.io.UpdateableData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zenratia.fabric.SwatchShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwatchShapeData implements UpdateableData<SwatchShapeData> {

    public static final long formatVersion = 42;

    static Logger log = LoggerFactory.getLogger(SwatchShapeData.class);

    public SwatchShape[] shapes;
    /**
     * Position in shapes of the bad shape; update treats a negative or out-of-range value as no
     * bad shape.
     */
    public int badShapeIndex;

    public SwatchShapeData() {
    }

    public SwatchShapeData( SwatchShape[] shapes, int badShapeIndex ) {
        this.shapes = shapes;
        this.badShapeIndex = badShapeIndex;
    }

    @Override
    public boolean update( SwatchShapeData update ) {

        // Do we have to update at all.
        if( Arrays.asList(shapes).equals(Arrays.asList( update.shapes)) ) {
            return false;
        }

        // The bad shape is captured by full name on both sides because merging can append shapes;
        // comparing names decides whether the index must be recomputed.
        String updateBadShape = null;
        if( update.badShapeIndex >= 0 && update.badShapeIndex < update.shapes.length ) {
            SwatchShape bt = update.shapes[update.badShapeIndex];
            updateBadShape = bt != null ? bt.getFullName() : null;
        }

        String badShape = null;
        if( badShapeIndex >= 0 && badShapeIndex < shapes.length ) {
            SwatchShape bt = shapes[badShapeIndex];
            badShape = bt != null ? bt.getFullName() : null;
        }

        // Maps full name to the shape held for it; with duplicate names, the last one in the array
        // wins.
        Map<String, SwatchShape> index = new HashMap<>();
        for( SwatchShape shape : shapes ) {
            if( shape == null ) {
                continue;
            }
            index.put(shape.getFullName(), shape);
        }

        // Starts from the current order so existing shapes keep their positions; shapes absent
        // from the update are kept, not removed.
        List<SwatchShape> newShapes = new ArrayList<>(Arrays.asList(shapes));

        // Update/add all of the new shapes
        for( SwatchShape shape : update.shapes ) {
            if( shape == null ) {
                continue;
            }

            // Example: current [A, B] and update [B2, C], where B2 shares B's name but differs,
            // gives [A, B2, C]. B2 replaces B at position 1 and C is appended at position 2.
            SwatchShape existing = index.get(shape.getFullName());
            if( existing == null ) {
                log.info("New shape:" + shape.getFullName());
                newShapes.add(shape);
                // Recording the appended shape makes a later entry with the same name in this
                // update replace it instead of appending again.
                index.put(shape.getFullName(), shape);
                continue;
            }

            // Unchanged shapes stay as they are
            if( Objects.equals(shape, existing) ) {
                continue;
            }

            // We have to remap the object and the index
            log.info("Replacing:" + existing.getFullName());
            // indexOf uses equals and returns the first matching element.
            int i = newShapes.indexOf(existing);
            if( i < 0 ) {
                // Means that our index cache is broken or the implementation
                // of this object has changed.
                throw new RuntimeException("Data format error: existing shape not found in shape list, shape:"
                        + existing.getFullName());
            }
            newShapes.set(i, shape);
            index.put(shape.getFullName(), shape);
        }

        // If we've changed bad shapes, then update that
        if( !Objects.equals(badShape, updateBadShape) ) {
            log.info("Updating bad shape index, old shape:" + badShape + " new shape:" + updateBadShape);
            // Any non-null update bad name is always in the index, since every non-null update
            // shape was added or replaced above. With no bad shape, List.indexOf(null) returns the
            // first null slot, or -1 if there is none.
            SwatchShape bad = updateBadShape == null ? null : index.get(updateBadShape);
            badShapeIndex = newShapes.indexOf(bad);
            log.info("New bad shape index:" + badShapeIndex);
        }

        // Finally, sub in the newly built list as the canonical shape list
        shapes = newShapes.toArray(new SwatchShape[0]);

        return true;
    }

    public static SwatchShapeData load( InputStream rawIn ) throws IOException {
        // Closing the ObjectInputStream also closes rawIn.
        try( ObjectInputStream in = new ObjectInputStream(rawIn) ) {
            SwatchShapeData result = new SwatchShapeData();

            // Internal version
            in.readLong();

            // List of shapes
            try {
                result.shapes = (SwatchShape[])in.readObject();
            } catch( ClassNotFoundException e ) {
                // A stored shape class that cannot be resolved surfaces as an IOException.
                throw new IOException("Error resolving shapes", e);
            }

            // Index of the shape that if a block is this shape then
            // that's bad.
            result.badShapeIndex = in.readInt();
            return result;
        }
    }

    public static SwatchShapeData load( String resource ) throws IOException {
        URL u = SwatchShapeData.class.getResource(resource);
        if( u == null ) {
            // A missing classpath resource yields null rather than an exception; load closes the
            // opened stream.
            return null;
        }
        return load(u.openStream());
    }

    public static SwatchShapeData load( File f ) throws IOException {
        if( !f.exists() ) {
            return null;
        }
        try( InputStream in = new FileInputStream(f) ) {
            return load(in);
        }
    }

    public static SwatchShapeData fromBytes( byte[] bytes ) {
        try( ByteArrayInputStream in = new ByteArrayInputStream(bytes) ) {
            return load(in);
        } catch( IOException e ) {
            throw new RuntimeException("Error converting bytes to SwatchShapeData", e);
        }
    }

    public static void store( SwatchShapeData data, File f ) throws IOException {
        store(data, new FileOutputStream(f));
    }

    public static void store( SwatchShapeData data, OutputStream rawOut ) throws IOException {
        try( ObjectOutputStream out = new ObjectOutputStream(rawOut) ) {

            // Internal version
            out.writeLong(formatVersion);

            // List of all shapes
            out.writeObject(data.shapes);

            // Index of the shape that if a block is this shape then
            // that's bad.
            out.writeInt(data.badShapeIndex);
        }
    }

    public static byte[] toBytes( SwatchShapeData data ) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            store(data, bos);
            // toByteArray still returns everything after close, including data the object stream
            // flushed on closing.
            bos.close();
            return bos.toByteArray();
        } catch( IOException e ) {
            throw new RuntimeException("Error converting SwatchShapeData to bytes", e);
        }
    }

    public void writeIndex( File f ) throws IOException {
        FileOutputStream fOut = new FileOutputStream(f);
        try( PrintWriter out = new PrintWriter(new OutputStreamWriter(fOut, Charsets.UTF_8)) ) {
            // Header line, marked with '#', holding the generation time as year-month-day and
            // 24-hour time.
            out.println("# Generated:" + String.format("%1$tF %1$tT", new Date()));


            for( int i = 0; i < shapes.length; i++ ) {
                SwatchShape shape = shapes[i];
                if( shape == null ) {
                    continue;
                }
                // Nulls are skipped but numbering keeps array positions, so the printed numbers
                // match badShapeIndex.
                out.println("[" + i + "] " + shape.getFullName());
            }
        }
    }

}
