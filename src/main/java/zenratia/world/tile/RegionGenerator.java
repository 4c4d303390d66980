package zenratia.world.tile;

import com.simsilica.mworld.TileId;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the region map of the center sedectile: its samples split into connected land
 * (at or above the water level of 128) and water regions, each with its own number. The map is
 * added as a RegionMap feature with the sedectile's id.
 */
public class RegionGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(RegionGenerator.class);

    /**
     * A sample at exactly 128 counts as land.
     */
    private static final int WATER_LEVEL = 128;
    /**
     * Four neighbours only: two water samples that touch only at a corner end up in different
     * regions.
     */
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    public RegionGenerator() {
    }

    @Override
    public void accept( Workspace workspace ) {
        Sedectile sedectile = workspace.getSedectile(0, 0);
        // A state above 0 means the map was already made; running again would add a second
        // RegionMap under the same id.
        if( sedectile.getGenerationState(RegionGenerator.class, 0) > 0 ) {
            return;
        }
        SedectileData data = sedectile.getSedectileData();
        int size = data.getSize();
        int[][] regions = new int[size][size];
        int count = 0;
        Deque<int[]> pending = new ArrayDeque<>();
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                // Numbers start at 1, so 0 means not yet reached; every sample ends up with a
                // number from 1 to count.
                if( regions[x][z] != 0 ) {
                    continue;
                }
                // Flood fill the samples on the same side of the water level
                count++;
                boolean land = data.getElevation(x, z) >= WATER_LEVEL;
                // Samples are numbered when queued rather than when taken, so each one enters the
                // queue only once.
                regions[x][z] = count;
                pending.add(new int[]{x, z});
                while( !pending.isEmpty() ) {
                    int[] p = pending.poll();
                    for( int[] d : STEPS ) {
                        int i = p[0] + d[0];
                        int j = p[1] + d[1];
                        if( i < 0 || j < 0 || i >= size || j >= size || regions[i][j] != 0 ) {
                            continue;
                        }
                        if( (data.getElevation(i, j) >= WATER_LEVEL) == land ) {
                            regions[i][j] = count;
                            pending.add(new int[]{i, j});
                        }
                    }
                }
            }
        }
        // The id number is the sedectile's own, giving exactly one region map per sedectile.
        FeatureId<RegionMap> id = FeatureId.create(RegionMap.class, sedectile.getSedectileId().getId());
        workspace.addFeature(new RegionMap(id, regions, count));
        // Set only after the feature is added, so a failure before this point lets the next call
        // try again.
        sedectile.setGenerationState(RegionGenerator.class, 1);
        log.info("Found " + count + " regions in:" + sedectile.getSedectileId());
    }

    /**
     * The region number (1 and up) of every sample of a sedectile.
     */
    public static class RegionMap implements Feature<RegionMap> {

        private static final long serialVersionUID = 42;

        FeatureId<RegionMap> featureId;
        int[][] regions;
        int regionCount;

        public RegionMap( FeatureId<RegionMap> featureId, int[][] regions, int regionCount ) {
            this.featureId = featureId;
            this.regions = regions;
            this.regionCount = regionCount;
        }

        @Override
        public FeatureId<RegionMap> getFeatureId() {
            return featureId;
        }

        @Override
        public Collection<TileId> getAffectedTiles() {
            // A region map only holds data and changes no tiles.
            return Collections.emptySet();
        }
    }
}
