package zenratia.world;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Makes the world fractal of a world.  The fractal depends on the world's
 *  seed alone.
 */
public class WorldFractalFactory {

    static Logger log = LoggerFactory.getLogger(WorldFractalFactory.class);

    private WorldFractalFactory() {
    }

    /**
     * The fractal is built from the seed alone; the name is only used in the log line.
     */
    public static WorldFractal create( WorldInfo info ) {
        WorldFractal result = new WorldFractal(info.getSeed());
        log.info("Created:" + result + " for:" + info.getName());
        return result;
    }
}
