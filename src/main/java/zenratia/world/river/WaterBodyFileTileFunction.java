package zenratia.world.river;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the ponds read from a JSON file to the morphology layer of every new tile they touch. The
 * file holds an array of ponds, each with the water level as y:
 * <pre>
 * [ { "x": 0, "y": 140, "z": 0, "radius": 12, "depth": 4 }, ... ]
 * </pre>
 * A missing file gives no ponds. Layers loaded from disk already hold their ponds.
 */
public class WaterBodyFileTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(WaterBodyFileTileFunction.class);

    private static final int TILE_SIZE = 1024;

    private final List<WaterBody> bodies = new ArrayList<>();

    public WaterBodyFileTileFunction( File file ) {
        if( !file.exists() ) {
            log.warn("No pond file:" + file);
            return;
        }
        try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
            Pond[] ponds = new Gson().fromJson(in, Pond[].class);
            for( Pond pond : ponds == null ? new Pond[0] : ponds ) {
                bodies.add(new WaterBody(new Vec3d(pond.x, pond.y, pond.z), pond.radius, pond.depth));
            }
        } catch( IOException | JsonParseException e ) {
            throw new RuntimeException("Error reading ponds from:" + file, e);
        }
        log.info("Read " + bodies.size() + " ponds from:" + file);
    }

    @Override
    public void accept( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null || layer.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        Vec3i origin = tile.getTileId().getWorld(null);
        for( WaterBody body : bodies ) {
            Vec3i min = body.getMin();
            Vec3i max = body.getMax();
            if( max.x > origin.x && min.x < origin.x + TILE_SIZE
                && max.z > origin.z && min.z < origin.z + TILE_SIZE ) {
                layer.addMorphology(body);
            }
        }
    }

    private static class Pond {
        double x;
        double y;
        double z;
        double radius;
        double depth = 2;
    }
}
