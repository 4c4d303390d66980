/*
 * Runs the first generation pass over a workspace. Each sedectile within two cells of the
 * workspace center on x and z that is below generation level 1 is initialized from the world
 * fractal and raised to level 1. Progress is reported through a tracker named after the origin,
 * and the tracker is closed however the pass ends.
 */
package zenratia.world.tile;

import com.simsilica.es.EntityData;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;

import zenratia.world.WorldFractal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A default workspace data function that uses a worldfractal to
 *  initialize the sedectile data.
 *
 */
public class SedectileDataGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(SedectileDataGenerator.class);

    private WorldFractal worldFractal;
    private EntityData ed;
    private long seed;

    public SedectileDataGenerator( WorldFractal worldFractal, long seed, EntityData ed ) {
        this.worldFractal = worldFractal;
        this.ed = ed;
        this.seed = seed;
    }

    @Override
    public void accept( Workspace workspace ) {
        Vec3i workspaceOrigin = workspace.getOrigin(null);
        log.info("SedectileDataGenerator resolving sedectile base data for workspace:" + workspace
                + " origin:" + workspaceOrigin);
        String name = String.format("Sedectile generation: %d, %d", workspaceOrigin.x, workspaceOrigin.z);
        ProgressTracker progress = ProgressTrackers.openTracker(name);
        try {
            // Offsets run from -2 to 2 on each axis, a 5 by 5 block of 25 sedectiles around the
            // center.
            int radius = 2;

            // The tracker maximum is the workspace size squared; each visited sedectile increments
            // it once, whether it is generated or skipped.
            int progressMax = workspace.getSize() * workspace.getSize();

            progress.setMax(progressMax);
            for (int xs = -radius; xs <= radius; xs++) {
                for (int zs = -radius; zs <= radius; zs++) {
                    Sedectile sedectile = workspace.getSedectile(xs, zs);
                    SedectileId id = sedectile.getSedectileId();
                    SedectileData data = sedectile.getSedectileData();

                    // Level 1 marks this pass as done, so running the function again on an
                    // overlapping workspace leaves earlier results alone.
                    if (data.getGenerationLevel() >= 1) {
                        // Nothing to do here
                        log.info("Skipping already generated sedectile:" + id);
                        progress.increment();
                        continue;
                    }
                    long start = System.nanoTime();

                    Vec3i gridPosition = id.getWorld(null);

                    // Initialization comes before the level is raised, so an exception from
                    // initialize leaves the sedectile at its old level.
                    data.initialize(worldFractal);
                    data.setGenerationLevel(1);

                    long end = System.nanoTime();

                    log.info(String.format("Generated data for %s in %.03f ms",
                            id.getWorld(null).toString(), (end - start) / 1000000.0));
                    progress.increment();
                }
            }
        } finally {
            // Closed in finally so the tracker is released even when a sedectile fails.
            progress.close(true);
        }
    }
}
