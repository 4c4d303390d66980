package zenratia.world.river;

import com.simsilica.mathd.Vec3d;

import java.io.File;

import zenratia.world.MorphologyFileTileFunction;

/**
 * Adds the ponds read from a JSON file to the morphology layer of every new tile they touch. The
 * file holds an array of ponds, each with the water level as y:
 * <pre>
 * [ { "x": 0, "y": 140, "z": 0, "radius": 12, "depth": 4 }, ... ]
 * </pre>
 * A missing file gives no ponds. Layers loaded from disk already hold their ponds.
 */
public class WaterBodyFileTileFunction extends MorphologyFileTileFunction {

    public WaterBodyFileTileFunction( File file ) {
        super(file, Pond[].class, "pond",
              (pond, bodies) -> bodies.add(new WaterBody(new Vec3d(pond.x, pond.y, pond.z), pond.radius, pond.depth)));
    }

    private static class Pond {
        double x;
        double y;
        double z;
        double radius;
        /**
         * Used when the JSON leaves depth out; radius has no default and reads as 0.
         */
        double depth = 2;
    }
}
