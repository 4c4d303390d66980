package zenratia.world.path;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.tile.morph.Morphology;

import java.io.File;
import java.util.List;

import zenratia.world.MorphologyFileTileFunction;

/**
 * Adds the road sections read from a JSON file to the morphology layer of every new tile they
 * touch. The file holds an array of roads, each a width and a line of points with the road's
 * elevation as y:
 * <pre>
 * [ { "width": 3, "points": [ { "x": 0, "y": 140, "z": 0 }, ... ] }, ... ]
 * </pre>
 * A missing file gives no roads. Layers loaded from disk already hold their roads.
 */
public class RoadFileTileFunction extends MorphologyFileTileFunction {

    public RoadFileTileFunction( File file ) {
        super(file, Road[].class, "road", RoadFileTileFunction::addSections);
    }

    private static void addSections( Road road, List<Morphology> sections ) {
        // Each pair of neighbouring points makes one section, so a road with fewer than two points
        // adds nothing.
        for( int i = 1; i < road.points.length; i++ ) {
            Point a = road.points[i - 1];
            Point b = road.points[i];
            sections.add(new RoadSection(new Vec3d(a.x, a.y, a.z), new Vec3d(b.x, b.y, b.z), road.width));
        }
    }

    private static class Road {
        /**
         * Used when the JSON leaves the field out; a road without points gives no sections.
         */
        double width = 3;
        Point[] points = new Point[0];
    }

    private static class Point {
        double x;
        double y;
        double z;
    }
}
