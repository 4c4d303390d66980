package zenratia.assembly.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import zenratia.assembly.Subassembly;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads subassemblies from JSON classpath resources under /assemblies/, for
 *  example the shape "door.assembly" from /assemblies/door.assembly.  Every
 *  subassembly object, the root and each child, names its class in the
 *  "_className" field (zenratia.assembly.Subassembly or zenratia.assembly.Joint);
 *  the other fields are those of the classes, with shape names written as
 *  strings ("0x1_box.blocks") and vectors and quaternions as x, y, z(, w) objects.
 */
public class SubassemblyJson {

    static Logger log = LoggerFactory.getLogger(SubassemblyJson.class);

    /**
     * Gson is thread-safe, so one shared instance serves all loads; the factory registered for
     * Subassembly handles the "_className" field.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(PolyTypeAdapterFactory.create(Subassembly.class))
            .registerTypeAdapter(ShapeName.class, new ShapeNameAdapter())
            .create();

    private SubassemblyJson() {
    }

    public static Subassembly loadResource( String name ) {
        String path = "/assemblies/" + name;
        // The leading slash makes the path absolute on the classpath rather than relative to this
        // class's package.
        InputStream in = SubassemblyJson.class.getResourceAsStream(path);
        if( in == null ) {
            throw new IllegalArgumentException("Assembly resource not found:" + path);
        }
        log.info("Loading assembly:" + path);
        // Closing the reader also closes the resource stream.
        try( Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8) ) {
            return gson.fromJson(reader, Subassembly.class);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading assembly:" + path, e);
        }
    }

    /**
     * write and read must stay inverses: toCompositeString() output must parse back with
     * ShapeName.parse(). A null name maps to JSON null both ways.
     */
    private static class ShapeNameAdapter extends TypeAdapter<ShapeName> {
        @Override
        public void write( JsonWriter out, ShapeName value ) throws IOException {
            if( value == null ) {
                out.nullValue();
            } else {
                out.value(value.toCompositeString());
            }
        }

        @Override
        public ShapeName read( JsonReader in ) throws IOException {
            if( in.peek() == JsonToken.NULL ) {
                in.nextNull();
                return null;
            }
            return ShapeName.parse(in.nextString());
        }
    }
}
