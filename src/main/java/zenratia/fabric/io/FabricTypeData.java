/*
 * Holds the list of fabric types plus the position of the one marked bad, and keeps positions
 * stable as newer data arrives. update merges another set keyed by full name: matching types are
 * replaced in their old slot, unknown ones are appended, and types absent from the update remain.
 * The bad index is carried across by name rather than by number. load and store read and write one
 * binary layout through Java object serialization (a long, the type array, an int), toBytes and
 * fromBytes wrap them in memory, and writeIndex dumps a readable slot list.
 */
package zenratia.fabric.io;

import com.google.common.base.Charsets;
import com.simsilica.mblock.io.UpdateableData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

import zenratia.fabric.FabricType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricTypeData implements UpdateableData<FabricTypeData> {

    /**
     * Written first by store; load reads past it without using the value.
     */
    public static final long formatVersion = 42;

    static Logger log = LoggerFactory.getLogger(FabricTypeData.class);

    public FabricType[] types;
    /**
     * A position in types; update treats a value outside the array, or an empty slot, as no bad
     * type.
     */
    public int badTypeIndex;

    public FabricTypeData() {
    }

    public FabricTypeData( FabricType[] types, int badTypeIndex ) {
        this.types = types;
        this.badTypeIndex = badTypeIndex;
    }

    @Override
    public boolean update( FabricTypeData update ) {

        // Do we have to update at all.
        if( Arrays.asList(types).equals(Arrays.asList( update.types)) ) {
            // List equality compares element by element with equals, so identical arrays leave
            // types and badTypeIndex untouched and report no change.
            return false;
        }

        // Bad indexes are turned into full names because the update's index counts positions in
        // its own array, which need not line up with this one.
        String updateBadType = null;
        if( update.badTypeIndex >= 0 && update.badTypeIndex < update.types.length ) {
            FabricType bt = update.types[update.badTypeIndex];
            updateBadType = bt != null ? bt.getFullName() : null;
        }

        String badType = null;
        if( badTypeIndex >= 0 && badTypeIndex < types.length ) {
            FabricType bt = types[badTypeIndex];
            badType = bt != null ? bt.getFullName() : null;
        }

        // Name-to-type map of the current list, kept current as types are added or replaced so
        // later entries in the update see earlier ones; with duplicate names the last one wins.
        Map<String, FabricType> index = new HashMap<>();
        for( FabricType type : types ) {
            if( type == null ) {
                continue;
            }
            index.put(type.getFullName(), type);
        }

        // The merged list starts as a copy of the current slots, nulls included, so every existing
        // type keeps its position.
        List<FabricType> newTypes = new ArrayList<>(Arrays.asList(types));

        // Update/add all of the new types
        for( FabricType type : update.types ) {
            if( type == null ) {
                continue;
            }

            FabricType existing = index.get(type.getFullName());
            if( existing == null ) {
                log.info("New type:" + type.getFullName());
                newTypes.add(type);
                index.put(type.getFullName(), type);
                continue;
            }

            // Unchanged types stay as they are
            if( Objects.equals(type, existing) ) {
                continue;
            }

            // We have to remap the object and the index
            log.info("Replacing:" + existing.getFullName());
            int i = newTypes.indexOf(existing);
            if( i < 0 ) {
                // Means that our index cache is broken or the implementation
                // of this object has changed.
                throw new RuntimeException("Data format error: existing type not found in type list, type:"
                        + existing.getFullName());
            }
            newTypes.set(i, type);
            index.put(type.getFullName(), type);
        }

        // If we've changed bad types, then update that
        if( !Objects.equals(badType, updateBadType) ) {
            log.info("Updating bad type index, old type:" + badType + " new type:" + updateBadType);
            // Example: current [A, B, C] with bad 1 (B), update [A, B2, D] with bad 2 (D), where
            // B2 is a changed B of the same name: B2 replaces slot 1, C stays at 2, D is appended
            // at 3, and since the bad names differ, B versus D, the index becomes 3.
            FabricType bad = updateBadType == null ? null : index.get(updateBadType);
            badTypeIndex = newTypes.indexOf(bad);
            log.info("New bad type index:" + badTypeIndex);
        }

        // Finally, sub in the newly built list as the canonical type list
        types = newTypes.toArray(new FabricType[0]);

        return true;
    }

    public static FabricTypeData load( InputStream rawIn ) throws IOException {
        // Closing the ObjectInputStream also closes rawIn, so callers cannot reuse the stream
        // afterwards.
        try( ObjectInputStream in = new ObjectInputStream(rawIn) ) {
            FabricTypeData result = new FabricTypeData();

            // Internal version
            in.readLong();

            // List of types
            try {
                result.types = (FabricType[])in.readObject();
            } catch( ClassNotFoundException e ) {
                throw new IOException("Error resolving types", e);
            }

            // Index of the type that if a block is this type then
            // that's bad.
            result.badTypeIndex = in.readInt();
            return result;
        }
    }

    public static FabricTypeData load( String resource ) throws IOException {
        // Class.getResource resolves the path against this class's package unless it starts with a
        // slash; a missing resource gives null instead of an exception.
        URL u = FabricTypeData.class.getResource(resource);
        if( u == null ) {
            return null;
        }
        return load(u.openStream());
    }

    public static FabricTypeData fromBytes( byte[] bytes ) {
        // Any IOException, including one from bytes not written by store, surfaces as an unchecked
        // RuntimeException.
        try( ByteArrayInputStream in = new ByteArrayInputStream(bytes) ) {
            return load(in);
        } catch( IOException e ) {
            throw new RuntimeException("Error converting bytes to FabricTypeData", e);
        }
    }

    public static void store( FabricTypeData data, OutputStream rawOut ) throws IOException {
        try( ObjectOutputStream out = new ObjectOutputStream(rawOut) ) {

            // Internal version
            out.writeLong(formatVersion);

            // List of all types
            out.writeObject(data.types);

            // Index of the type that if a block is this type then
            // that's bad.
            out.writeInt(data.badTypeIndex);
        }
    }

    public static byte[] toBytes( FabricTypeData data ) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            store(data, bos);
            bos.close();
            return bos.toByteArray();
        } catch( IOException e ) {
            throw new RuntimeException("Error converting FabricTypeData to bytes", e);
        }
    }

    public void writeIndex( File f ) throws IOException {
        FileOutputStream fOut = new FileOutputStream(f);
        try( PrintWriter out = new PrintWriter(new OutputStreamWriter(fOut, Charsets.UTF_8)) ) {
            // %1$tF %1$tT formats the one Date argument twice, as year-month-day and
            // hour:minute:second.
            out.println("# Generated:" + String.format("%1$tF %1$tT", new Date()));


            for( int i = 0; i < types.length; i++ ) {
                FabricType type = types[i];
                if( type == null ) {
                    continue;
                }
                // Printed numbers are array positions, so null slots leave gaps, for example [0]
                // followed by [2].
                out.println("[" + i + "] " + type.getFullName());
            }
        }
    }

}
