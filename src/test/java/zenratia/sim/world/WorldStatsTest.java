package zenratia.sim.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.World;

import zenratia.net.server.GameServer;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class WorldStatsTest {

    @Test
    public void surfaceCountsAndBlocksOfAColumn() throws Exception {
        GameServer server = TestServer.get();
        WorldStats stats = server.getSystems().get(WorldStats.class);
        World world = server.getWorldManager().getWorld();

        // A column a little off the spawn, towards the middle of its tile
        Vec3i spawn = server.getWorldManager().getInfo().getSpawnPoint().floor();
        // Step 96 towards the middle of the 1024-wide tile so the column stays in the spawn's
        // tile. For example, x mod 1024 = 100 gives +96 (196), and 900 gives -96 (804).
        int dx = Math.floorMod(spawn.x, 1024) < 512 ? 96 : -96;
        int dz = Math.floorMod(spawn.z, 1024) < 512 ? 96 : -96;
        ColumnId column = ColumnId.fromWorld(spawn.add(dx, 0, dz));
        Vec3i origin = column.getWorld(null);

        // Walk every x, z down to its first Terrain cell, counting the types seen and
        // keeping where the top ground type of the first x, z lies
        Set<Integer> ground = Set.of(MaskUtils.getType(walk(world, origin.x, origin.z).get(0)[1]));
        Map<Integer, Integer> counts = new HashMap<>();
        Set<Vec3i> expected = new HashSet<>();
        // The loops take a column to be 32 x 32 cells from its origin corner.
        for( int i = 0; i < 32; i++ ) {
            for( int k = 0; k < 32; k++ ) {
                for( int[] c : walk(world, origin.x + i, origin.z + k) ) {
                    int type = MaskUtils.getType(c[1]);
                    // Empty cells are never counted, so the surface counts must drop type 0 before
                    // comparing.
                    if( type != 0 ) {
                        counts.merge(type, 1, Integer::sum);
                    }
                    if( ground.contains(type) ) {
                        expected.add(new Vec3i(origin.x + i, c[0], origin.z + k));
                    }
                }
            }
        }

        Map<Integer, Integer> surface = stats.getSurfaceCounts(column);
        // getSurfaceCounts may report type 0, which the walk never counts.
        surface.remove(0);
        assertEquals(counts, surface);
        assertEquals(expected, new HashSet<>(stats.getSurfaceBlocks(column, ground)));
        // The count acts as a threshold: exactly the expected number passes and one more fails.
        assertTrue(stats.hasSurfaceBlocks(column, ground, expected.size()));
        assertFalse(stats.hasSurfaceBlocks(column, ground, expected.size() + 1));
    }

    /**
     *  The y and value of the cells from the top of the world down to the first
     *  Terrain cell, that one first.
     */
    static List<int[]> walk( World world, int x, int z ) {
        LinkedList<int[]> result = new LinkedList<>();
        // Start at the top cell, maxY - 1, and go down. If no Terrain cell is met, every cell is
        // returned, topmost first.
        for( int y = world.getMaxY() - 1; y >= 0; y-- ) {
            int v = world.getWorldCell(new Vec3d(x, y, z));
            if( CellGenType.getType(v) == CellGenType.Terrain ) {
                // The Terrain cell goes to the front, which is why get(0) above is the ground
                // cell. The cells above it follow in top-down order.
                result.addFirst(new int[] { y, v });
                break;
            }
            result.add(new int[] { y, v });
        }
        return result;
    }
}
