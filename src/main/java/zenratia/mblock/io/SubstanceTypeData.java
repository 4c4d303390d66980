/*
 * Keeps the table of substance types together with the slot of the one flagged bad, with slots
 * that stay put as data is updated. update merges a newer table by type name: a name seen before
 * keeps its slot and takes the new definition if it differs, an unseen name is appended, and names
 * missing from the update are kept. The bad slot is matched by name across both tables. load and
 * store use one serialized layout, a long, the type array and an int, and writeIndex writes a text
 * listing of occupied slots.
 */
package zenratia.mblock.io;

import com.google.common.base.Charsets;
import com.simsilica.mblock.io.UpdateableData;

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

import zenratia.mblock.SubstanceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubstanceTypeData implements UpdateableData<SubstanceTypeData> {

    /**
     * store writes this as the leading long; load skips over it.
     */
    public static final long formatVersion = 42;

    static Logger log = LoggerFactory.getLogger(SubstanceTypeData.class);

    public SubstanceType[] types;
    public int badTypeIndex;

    public SubstanceTypeData() {
    }

    public SubstanceTypeData( SubstanceType[] types, int badTypeIndex ) {
        this.types = types;
        this.badTypeIndex = badTypeIndex;
    }

    @Override
    public boolean update( SubstanceTypeData update ) {

        // Do we have to update at all.
        if( Arrays.asList(types).equals(Arrays.asList( update.types)) ) {
            // Element-wise equals over both arrays: an identical table returns false and changes
            // nothing, not even badTypeIndex.
            return false;
        }

        // Each side's bad slot becomes a name, or null when its index is out of range or the slot
        // is empty, because slot numbers differ between the two arrays.
        String updateBadType = null;
        if( update.badTypeIndex >= 0 && update.badTypeIndex < update.types.length ) {
            SubstanceType bt = update.types[update.badTypeIndex];
            updateBadType = bt != null ? bt.getName() : null;
        }

        String badType = null;
        if( badTypeIndex >= 0 && badTypeIndex < types.length ) {
            SubstanceType bt = types[badTypeIndex];
            badType = bt != null ? bt.getName() : null;
        }

        // Lookup by name over the live merge; later update entries see types appended or replaced
        // by earlier ones.
        Map<String, SubstanceType> index = new HashMap<>();
        for( SubstanceType type : types ) {
            if( type == null ) {
                continue;
            }
            index.put(type.getName(), type);
        }

        // Copying the current array first is what keeps old slots fixed; new types only ever go at
        // the end.
        List<SubstanceType> newTypes = new ArrayList<>(Arrays.asList(types));

        // Update/add all of the new types
        for( SubstanceType type : update.types ) {
            if( type == null ) {
                continue;
            }

            SubstanceType existing = index.get(type.getName());
            if( existing == null ) {
                log.info("New type:" + type.getName());
                newTypes.add(type);
                index.put(type.getName(), type);
                continue;
            }

            // Unchanged types stay as they are
            if( Objects.equals(type, existing) ) {
                continue;
            }

            // We have to remap the object and the index
            log.info("Replacing:" + existing.getName());
            int i = newTypes.indexOf(existing);
            if( i < 0 ) {
                // Means that our index cache is broken or the implementation
                // of this object has changed.
                throw new RuntimeException("Data format error: existing type not found in type list, type:"
                        + existing.getName());
            }
            newTypes.set(i, type);
            index.put(type.getName(), type);
        }

        // If we've changed bad types, then update that
        if( !Objects.equals(badType, updateBadType) ) {
            log.info("Updating bad type index, old type:" + badType + " new type:" + updateBadType);
            // Example: current [Stone, Water] with bad 0, update [Water, Lava] with bad 1: Water
            // is unchanged, Lava is appended at 2, Stone stays at 0, and the bad name changes from
            // Stone to Lava, so badTypeIndex becomes 2.
            SubstanceType bad = updateBadType == null ? null : index.get(updateBadType);
            badTypeIndex = newTypes.indexOf(bad);
            log.info("New bad type index:" + badTypeIndex);
        }

        // Finally, sub in the newly built list as the canonical type list
        types = newTypes.toArray(new SubstanceType[0]);

        return true;
    }

    public static SubstanceTypeData load( InputStream rawIn ) throws IOException {
        // try-with-resources closes the object stream and with it rawIn.
        try( ObjectInputStream in = new ObjectInputStream(rawIn) ) {
            SubstanceTypeData result = new SubstanceTypeData();

            // Internal version
            in.readLong();

            // List of types
            try {
                result.types = (SubstanceType[])in.readObject();
            } catch( ClassNotFoundException e ) {
                throw new IOException("Error resolving types", e);
            }

            // Index of the type that if a block is this type then
            // that's bad.
            result.badTypeIndex = in.readInt();
            return result;
        }
    }

    public static SubstanceTypeData load( String resource ) throws IOException {
        // Resolved the way Class.getResource does; a missing resource returns null rather than
        // throwing.
        URL u = SubstanceTypeData.class.getResource(resource);
        if( u == null ) {
            return null;
        }
        return load(u.openStream());
    }

    public static void store( SubstanceTypeData data, OutputStream rawOut ) throws IOException {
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

    public void writeIndex( File f ) throws IOException {
        // The file is written as UTF-8 text; an existing file at that path is overwritten.
        try( PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), Charsets.UTF_8)) ) {
            out.println("# Generated:" + String.format("%1$tF %1$tT", new Date()));


            for( int i = 0; i < types.length; i++ ) {
                SubstanceType type = types[i];
                if( type == null ) {
                    continue;
                }
                // Each line pairs the array position with the name, like [4] name; empty slots
                // print nothing, so the numbering can skip.
                out.println("[" + i + "] " + type.getName());
            }
        }
    }

}
