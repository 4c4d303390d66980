package zenratia.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the WorldInfo of each world as JSON in the file "world-info.json" of
 *  its world folder.
 */
public class WorldLibrary {

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    public static final String INFO_FILE = "world-info.json";

    /**
     * Writes indented JSON over many lines. Without serializeNulls, null fields are left out.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private WorldLibrary() {
    }

    /**
     *  Makes the folder if needed and saves the info of a brand new world in it.
     *  The world itself is created by WorldManager.createWorld(info).
     */
    public static WorldInfo create( File folder, String name, long seed ) {
        WorldInfo info = new WorldInfo(folder, name, seed);
        // Any info file already in the folder is replaced.
        store(info);
        log.info("Created world info:" + info);
        return info;
    }

    /**
     *  Returns the info saved in the folder, or null when the folder holds no
     *  world.
     */
    public static WorldInfo load( File folder ) {
        File f = new File(folder, INFO_FILE);
        if( !f.exists() ) {
            return null;
        }
        try( Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8) ) {
            WorldInfo info = gson.fromJson(in, WorldInfo.class);
            // Gson gives null for an empty file, and setFolder below would then throw a
            // NullPointerException.
            if( info == null ) {
                throw new RuntimeException("Empty world info:" + f);
            }
            // The folder is transient and never in the file, so it is restored from where the file
            // was found.
            info.setFolder(folder);
            return info;
        } catch( IOException | JsonParseException e ) {
            throw new RuntimeException("Error reading world info:" + f, e);
        }
    }

    /**
     *  Saves the info in its world folder, replacing the file in one step so a
     *  failed write leaves the last good one.
     */
    public static void store( WorldInfo info ) {
        File folder = info.getFolder();
        // If the folder cannot be made, the write below fails and is reported as a write error.
        folder.mkdirs();
        File f = new File(folder, INFO_FILE);
        File temp = new File(folder, INFO_FILE + ".tmp");
        try {
            try( Writer out = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8) ) {
                gson.toJson(info, out);
            }
            // The writer is closed before the move, so the temp file holds the complete JSON when
            // it takes the real name.
            Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch( IOException e ) {
            throw new RuntimeException("Error writing world info:" + f, e);
        }
    }
}
