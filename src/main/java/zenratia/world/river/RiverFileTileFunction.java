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
 * Adds the river sections read from a JSON file to the morphology layer of every new tile they
 * touch. The file holds an array of rivers, each a depth and a line of points with the water
 * level as y and the river's width there:
 * <pre>
 * [ { "depth": 3, "points": [ { "x": 0, "y": 140, "z": 0, "width": 6 }, ... ] }, ... ]
 * </pre>
 * A missing file gives no rivers. Layers loaded from disk already hold their rivers.
 */
public class RiverFileTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(RiverFileTileFunction.class);

    private static final int TILE_SIZE = 1024;

    private final List<RiverSection> sections = new ArrayList<>();

    public RiverFileTileFunction( File file ) {
        if( !file.exists() ) {
            log.warn("No river file:" + file);
            return;
        }
        try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
            River[] rivers = new Gson().fromJson(in, River[].class);
            for( River river : rivers == null ? new River[0] : rivers ) {
                for( int i = 1; i < river.points.length; i++ ) {
                    Point a = river.points[i - 1];
                    Point b = river.points[i];
                    sections.add(new RiverSection(new Vec3d(a.x, a.y, a.z), new Vec3d(b.x, b.y, b.z),
                                                  a.width, b.width, river.depth));
                }
            }
        } catch( IOException | JsonParseException e ) {
            throw new RuntimeException("Error reading rivers from:" + file, e);
        }
        log.info("Read " + sections.size() + " river sections from:" + file);
    }

    @Override
    public void accept( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null || layer.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        Vec3i origin = tile.getTileId().getWorld(null);
        for( RiverSection section : sections ) {
            Vec3i min = section.getMin();
            Vec3i max = section.getMax();
            if( max.x > origin.x && min.x < origin.x + TILE_SIZE
                && max.z > origin.z && min.z < origin.z + TILE_SIZE ) {
                layer.addMorphology(section);
            }
        }
    }

    private static class River {
        double depth = 2;
        Point[] points = new Point[0];
    }

    private static class Point {
        double x;
        double y;
        double z;
        double width = 4;
    }
}
