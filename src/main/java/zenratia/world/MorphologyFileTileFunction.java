package zenratia.world;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.morph.Morphology;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the morphologies made from the entries of a JSON file (an array) to the morphology layer
 * of every new tile they touch. A missing file gives none. Layers loaded from disk already hold
 * theirs.
 */
public abstract class MorphologyFileTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(MorphologyFileTileFunction.class);

    /**
     * The tile edge in blocks, used by the overlap test in accept.
     */
    private static final int TILE_SIZE = 1024;

    private final List<Morphology> morphologies = new ArrayList<>();

    /**
     * Reads the file as an array of type and gives each entry to add, which adds its
     * morphologies to the list. The log and errors call an entry name ("road", "pond", ...).
     */
    protected <T> MorphologyFileTileFunction( File file, Class<T[]> type, String name,
                                              BiConsumer<T, List<Morphology>> add ) {
        // A missing file is not an error: the list stays empty and accept adds nothing.
        if( !file.exists() ) {
            log.warn("No " + name + " file:" + file);
            return;
        }
        try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
            T[] entries = new Gson().fromJson(in, type);
            // Gson gives null for an empty file, which is treated like an empty array.
            if( entries != null ) {
                for( T entry : entries ) {
                    add.accept(entry, morphologies);
                }
            }
        } catch( IOException | JsonParseException e ) {
            // A read or parse failure stops construction, unlike a missing file.
            throw new RuntimeException("Error reading " + name + "s from:" + file, e);
        }
        log.info("Read " + morphologies.size() + " " + name + " morphologies from:" + file);
    }

    @Override
    public void accept( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        // A load version of 0 or more means the layer came from disk and already holds its
        // morphologies, so adding them again would give duplicates.
        if( layer == null || layer.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        Vec3i origin = tile.getTileId().getWorld(null);
        for( Morphology m : morphologies ) {
            Vec3i min = m.getMin();
            Vec3i max = m.getMax();
            // This tests overlap in x and z only, with max exclusive. A tile at origin 1024 covers
            // x 1024..2047, so a morphology with max.x 1024 is skipped. A morphology crossing
            // several tiles is added to each of them.
            if( max.x > origin.x && min.x < origin.x + TILE_SIZE
                && max.z > origin.z && min.z < origin.z + TILE_SIZE ) {
                layer.addMorphology(m);
            }
        }
    }
}
