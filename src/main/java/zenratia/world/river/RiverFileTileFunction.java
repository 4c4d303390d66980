package zenratia.world.river;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.tile.morph.Morphology;

import java.io.File;
import java.util.List;

import zenratia.world.MorphologyFileTileFunction;

/**
 * Adds the river sections read from a JSON file to the morphology layer of every new tile they
 * touch. The file holds an array of rivers, each a depth and a line of points with the water
 * level as y and the river's width there:
 * <pre>
 * [ { "depth": 3, "points": [ { "x": 0, "y": 140, "z": 0, "width": 6 }, ... ] }, ... ]
 * </pre>
 * A missing file gives no rivers. Layers loaded from disk already hold their rivers.
 */
public class RiverFileTileFunction extends MorphologyFileTileFunction {

    public RiverFileTileFunction( File file ) {
        super(file, River[].class, "river", RiverFileTileFunction::addSections);
    }

    private static void addSections( River river, List<Morphology> sections ) {
        for( int i = 1; i < river.points.length; i++ ) {
            Point a = river.points[i - 1];
            Point b = river.points[i];
            // Each section takes the widths of its two points, so the width can change along the
            // river, while depth is the same for the whole river.
            sections.add(new RiverSection(new Vec3d(a.x, a.y, a.z), new Vec3d(b.x, b.y, b.z),
                                          a.width, b.width, river.depth));
        }
    }

    private static class River {
        /**
         * Defaults used when the JSON leaves a field out; a river with fewer than two points gives
         * no sections.
         */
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
