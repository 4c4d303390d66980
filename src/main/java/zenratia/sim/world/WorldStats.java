/*
 * Keeps named sets of block type indexes and scans one column of the world from the top down to
 * measure what lies on its surface. Block sets are built by testing each registered block type
 * against a predicate or a name pattern, and two sets are created in initialize. The three
 * scanning methods share one walk. Leaves of 32x32x32 cells are read from yMax downward at the
 * column's x and z. Each of the 32x32 cell columns is followed down to its first Terrain cell,
 * after which lower leaves skip it. The world and yMax are set in initialize, so scans need it to
 * have run first.
 */
package zenratia.sim.world;

import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.simsilica.es.EntityData;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A system for gathering stats about the world.
 *  For now it just keeps a cache of named block sets.
 */
public class WorldStats extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(WorldStats.class);
    private static final Function<Object,String> TO_STRING = Functions.toStringFunction();

    private EntityData ed;
    private World world;
    private WorldManager worldManager;

    /**
     * Highest world y, read once in initialize; each scan starts its leaf walk here and steps down
     * by 32.
     */
    private int yMax;
    /**
     * Maps a set name to the indexes in BlockTypeIndex.getTypes() of the types it includes;
     * calling setBlockSet again with the same name replaces the set.
     */
    private Map<String, Set<Integer>> blockSets = new HashMap<>();

    /**
     * Returns the stored set itself, so changes made by the caller alter the cache; an unknown
     * name gives an immutable empty set.
     */
    public Set<Integer> getBlockSet( String name ) {
        Set<Integer> set = blockSets.get(name);
        return set == null ? Collections.emptySet() : set;
    }

    /**
     * Tests every non-null registered type and records its array index; the scans compare these
     * indexes with MaskUtils.getType of each cell value.
     */
    public void setBlockSet( String name, Predicate<BlockType> filter ) {
        log.info("server-test-mod setBlockSet(" + name + ", " + filter + ")");
        Set<Integer> set = new HashSet<>();
        BlockType[] types = BlockTypeIndex.getTypes();
        for( int i = 0; i < types.length; i++ ) {
            BlockType type = types[i];
            // The type array can hold null slots, and skipping them keeps the filter from being
            // called with null.
            if( type == null ) {
                continue;
            }
            if( filter.test(type) ) {
                log.info(name + ":" + "Including type:" + type.getName());
                set.add(i);
            }
        }
        blockSets.put(name, set);
        log.info(name + " = " + set);
    }

    /**
     * Guava's containsPattern searches for the regex anywhere in the name rather than matching the
     * whole name, so "leaves.*" includes any name that contains "leaves". String.valueOf turns a
     * null name into the text "null" instead of failing.
     */
    public void setBlockSet( String name, String pattern ) {
        Predicate<CharSequence> pred = Predicates.containsPattern(pattern);
        setBlockSet(name, type -> pred.test(String.valueOf(type.getName())));
    }

    /**
     * Returns true as soon as minCount matching cells are found, without scanning the rest. With
     * minCount of 1 or less, the first match is enough, and a column with no match returns false.
     */
    public boolean hasSurfaceBlocks( ColumnId columnId, Set<Integer> types, int minCount ) {
        int count = 0;

        Vec3i origin = columnId.getWorld(null);

        // One flag per x,z cell column, set when that column reaches Terrain. The array lives
        // across leaves, so the scan stops at the first ground even when that ground lies in a
        // higher leaf.
        boolean[][] ground = new boolean[32][32];

        Vec3d leafLoc = origin.toVec3d();
        // Example: with yMax 95 the leaves sampled are at y 95, 63 and 31; the loop ends once y
        // drops below 0.
        for( int y = yMax; y >= 0; y -= 32 ) {
            leafLoc.y = y;
            LeafData leaf = world.getWorldLeaf(leafLoc);
            // Missing or empty leaves are skipped without touching ground, so those columns keep
            // searching in the leaves beneath.
            if( leaf == null || leaf.isEmpty() ) {
                continue;
            }

            // Should be the same as origin above, if only because
            // the x and the z are still here.  We just snapped Y.
            Vec3i leafOrigin = leaf.getLeafId().getWorld(null);

            for( int i = 0; i < 32; i++ ) {
                for( int k = 0; k < 32; k++ ) {
                    if( ground[i][k] ) {
                        // Already hit solid ground for this location.
                        continue;
                    }
                    for( int j = 31; j >= 0; j-- ) {
                        int value = leaf.getCell(i, j, k);
                        int type = MaskUtils.getType(value);
                        // The type test comes before the Terrain test, so the ground cell itself
                        // counts when its type is in the set.
                        if( types.contains(type) ) {
                            if( ++count >= minCount ) {
                                return true;
                            }
                        }

                        // The first Terrain cell ends this cell column for good; nothing below it
                        // is examined by any later leaf.
                        if( CellGenType.getType(value) == CellGenType.Terrain ) {
                            ground[i][k] = true;
                            // Move to the next column
                            break;
                        }

                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses the same walk as hasSurfaceBlocks but collects the world position of every matching
     * cell, found as the leaf origin plus the cell offset. Results come in leaf order from the
     * top, then by x, z and y from top to bottom.
     */
    public List<Vec3i> getSurfaceBlocks( ColumnId columnId, Set<Integer> types ) {
        List<Vec3i> results = new ArrayList<>();

        Vec3i origin = columnId.getWorld(null);

        boolean[][] ground = new boolean[32][32];

        Vec3d leafLoc = origin.toVec3d();
        for( int y = yMax; y >= 0; y -= 32 ) {
            leafLoc.y = y;
            LeafData leaf = world.getWorldLeaf(leafLoc);
            if( leaf == null || leaf.isEmpty() ) {
                continue;
            }

            // Should be the same as origin above, if only because
            // the x and the z are still here.  We just snapped Y.
            Vec3i leafOrigin = leaf.getLeafId().getWorld(null);

            for( int i = 0; i < 32; i++ ) {
                for( int k = 0; k < 32; k++ ) {
                    if( ground[i][k] ) {
                        // Already hit solid ground for this location.
                        continue;
                    }
                    for( int j = 31; j >= 0; j-- ) {
                        int value = leaf.getCell(i, j, k);
                        int type = MaskUtils.getType(value);
                        if( types.contains(type) ) {
                            results.add(leafOrigin.add(i, j, k));
                        }

                        if( CellGenType.getType(value) == CellGenType.Terrain ) {
                            ground[i][k] = true;
                            // Move to the next column
                            break;
                        }

                    }
                }
            }
        }

        return results;
    }

    /**
     * Uses the same walk again but tallies every visited cell by type, including empty cells above
     * the ground and the Terrain cell that stops each column. A cell column that never reaches
     * Terrain adds all of its cells in every non-empty leaf.
     */
    public Map<Integer,Integer> getSurfaceCounts( ColumnId columnId ) {
        Map<Integer,Integer> results = new HashMap<>();

        Vec3i origin = columnId.getWorld(null);

        boolean[][] ground = new boolean[32][32];

        Vec3d leafLoc = origin.toVec3d();
        for( int y = yMax; y >= 0; y -= 32 ) {
            leafLoc.y = y;
            LeafData leaf = world.getWorldLeaf(leafLoc);
            if( leaf == null || leaf.isEmpty() ) {
                continue;
            }

            for( int i = 0; i < 32; i++ ) {
                for( int k = 0; k < 32; k++ ) {
                    if( ground[i][k] ) {
                        // Already hit solid ground for this location.
                        continue;
                    }
                    for( int j = 31; j >= 0; j-- ) {
                        int value = leaf.getCell(i, j, k);
                        int type = MaskUtils.getType(value);
                        Integer count = results.get(type);
                        if( count == null ) {
                            results.put(type, 1);
                        } else {
                            results.put(type, count + 1);
                        }

                        if( CellGenType.getType(value) == CellGenType.Terrain ) {
                            ground[i][k] = true;
                            // Move to the next column
                            break;
                        }

                    }
                }
            }
        }

        return results;
    }

    /**
     * The world and yMax are set only here, so a scan run before initialize fails on the null
     * world. The two built-in sets are then built from name patterns, and each one logs the types
     * it includes.
     */
    protected void initialize() {
        this.ed = getSystem( EntityData.class, true );
        this.worldManager = getSystem( WorldManager.class, true );
        this.world = getSystem( World.class, true );

        yMax = world.getMaxY();

        // For now... just hand configure some of these.
        setBlockSet("flowers", "flora.*flower");
        setBlockSet("leaves", "leaves.*");
    }

    protected void terminate() {
    }

    public void start() {
    }

    public void update( SimTime time ) {
    }

    public void stop() {
    }
}
