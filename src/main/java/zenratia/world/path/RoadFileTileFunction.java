package zenratia.world.path;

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
 * Adds the road sections read from a JSON file to the morphology layer of every new tile they
 * touch. The file holds an array of roads, each a width and a line of points with the road's
 * elevation as y:
 * <pre>
 * [ { "width": 3, "points": [ { "x": 0, "y": 140, "z": 0 }, ... ] }, ... ]
 * </pre>
 * A missing file gives no roads. Layers loaded from disk already hold their roads.
 */
public class RoadFileTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(RoadFileTileFunction.class);

    private static final int TILE_SIZE = 1024;

    private final List<RoadSection> sections = new ArrayList<>();

    public RoadFileTileFunction( File file ) {
        if( !file.exists() ) {
            log.warn("No road file:" + file);
            return;
        }
        try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
            Road[] roads = new Gson().fromJson(in, Road[].class);
            for( Road road : roads == null ? new Road[0] : roads ) {
                for( int i = 1; i < road.points.length; i++ ) {
                    Point a = road.points[i - 1];
                    Point b = road.points[i];
                    sections.add(new RoadSection(new Vec3d(a.x, a.y, a.z), new Vec3d(b.x, b.y, b.z), road.width));
                }
            }
        } catch( IOException | JsonParseException e ) {
            throw new RuntimeException("Error reading roads from:" + file, e);
        }
        log.info("Read " + sections.size() + " road sections from:" + file);
    }

    @Override
    public void accept( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null || layer.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        Vec3i origin = tile.getTileId().getWorld(null);
        for( RoadSection section : sections ) {
            Vec3i min = section.getMin();
            Vec3i max = section.getMax();
            if( max.x > origin.x && min.x < origin.x + TILE_SIZE
                && max.z > origin.z && min.z < origin.z + TILE_SIZE ) {
                layer.addMorphology(section);
            }
        }
    }

    private static class Road {
        double width = 3;
        Point[] points = new Point[0];
    }

    private static class Point {
        double x;
        double y;
        double z;
    }
}
