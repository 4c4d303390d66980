package zenratia.world.tile;

import com.simsilica.mworld.TileId;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the water paths of the center sedectile: for every sample, the cost of the cheapest path
 * water could take from it to the sea (a sample below the water level of 128), searched over the
 * center and its 8 neighbours. A step costs 1 plus every block the water would have to climb.
 * Samples with no path get -1. The costs are added as a SeaCost feature with the sedectile's id.
 */
public class SeaCostGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(SeaCostGenerator.class);

    private static final int WATER_LEVEL = 128;
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    public SeaCostGenerator() {
    }

    @Override
    public void accept( Workspace workspace ) {
        Sedectile center = workspace.getSedectile(0, 0);
        // State 1 is set only after the feature is added, so a finished sedectile is skipped and
        // one that stopped partway runs again.
        if( center.getGenerationState(SeaCostGenerator.class, 0) > 0 ) {
            return;
        }
        int size = center.getSedectileData().getSize();
        // Needs a workspace radius of at least 1, or getSedectile throws for the neighbours. With
        // size 128 the grid is 384 samples wide.
        int width = size * 3;

        // Stitch the 3 x 3 sedectiles into one elevation grid, the center at size, size
        int[][] elevation = new int[width][width];
        for( int xs = -1; xs <= 1; xs++ ) {
            for( int zs = -1; zs <= 1; zs++ ) {
                SedectileData data = workspace.getSedectile(xs, zs).getSedectileData();
                for( int x = 0; x < size; x++ ) {
                    for( int z = 0; z < size; z++ ) {
                        elevation[(xs + 1) * size + x][(zs + 1) * size + z] = data.getElevation(x, z);
                    }
                }
            }
        }

        // Dijkstra outward from every sea sample
        int[] cost = new int[width * width];
        // Integer.MAX_VALUE marks a sample not yet reached; any still left at the end become -1.
        Arrays.fill(cost, Integer.MAX_VALUE);
        PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
        for( int x = 0; x < width; x++ ) {
            for( int z = 0; z < width; z++ ) {
                if( elevation[x][z] < WATER_LEVEL ) {
                    cost[x * width + z] = 0;
                    queue.add(new long[]{0, x * width + z});
                }
            }
        }
        while( !queue.isEmpty() ) {
            long[] next = queue.poll();
            int index = (int)next[1];
            // A sample is queued again each time its cost drops; only the entry matching its best
            // cost is expanded.
            if( next[0] > cost[index] ) {
                continue;
            }
            int x = index / width;
            int z = index % width;
            for( int[] d : STEPS ) {
                int i = x + d[0];
                int j = z + d[1];
                if( i < 0 || j < 0 || i >= width || j >= width ) {
                    continue;
                }
                // Water at i, j flows to x, z, climbing when x, z is higher
                int c = cost[index] + 1 + Math.max(0, elevation[x][z] - elevation[i][j]);
                if( c < cost[i * width + j] ) {
                    cost[i * width + j] = c;
                    queue.add(new long[]{c, i * width + j});
                }
            }
        }

        int[][] result = new int[size][size];
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                // Paths may cross the neighbours but never leave the 3 x 3 grid, so a center
                // sample with no way to the sea inside it gets -1.
                int c = cost[(size + x) * width + size + z];
                result[x][z] = c == Integer.MAX_VALUE ? -1 : c;
            }
        }
        FeatureId<SeaCost> id = FeatureId.create(SeaCost.class, center.getSedectileId().getId());
        workspace.addFeature(new SeaCost(id, result));
        center.setGenerationState(SeaCostGenerator.class, 1);
    }

    /**
     * The cost from every sample of a sedectile to the sea, -1 where there is no path.
     */
    public static class SeaCost implements Feature<SeaCost> {

        private static final long serialVersionUID = 42;

        FeatureId<SeaCost> featureId;
        int[][] costs;

        public SeaCost( FeatureId<SeaCost> featureId, int[][] costs ) {
            this.featureId = featureId;
            this.costs = costs;
        }

        @Override
        public FeatureId<SeaCost> getFeatureId() {
            return featureId;
        }

        @Override
        public Collection<TileId> getAffectedTiles() {
            // No tiles, so addFeature indexes it into no sedectile and it is reached only by its
            // id.
            return Collections.emptySet();
        }
    }
}
