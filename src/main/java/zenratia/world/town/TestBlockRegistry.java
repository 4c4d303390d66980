/*
 * Loads block models from resource files under a fixed base path and gives each stored variant a
 * sequential BlockDataId mapped to its BlockData. The constructor reads every factory list in
 * turn. Most models are stored as eight transformed variants, all filed under the model's file
 * name, while the spawn list stores only the cells as read. Callers pick a factory, usually at
 * random from the test list, then pick one of its ids by name. They resolve that id back to cells
 * through get or apply, or to a size through getSize.
 */
package zenratia.world.town;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellUtils;
import com.simsilica.mblock.io.BlockObject;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Very simple first registry.
 *
 */
public class TestBlockRegistry implements Function<BlockDataId, BlockData> {

    static Logger log = LoggerFactory.getLogger( TestBlockRegistry.class );

    /**
     * Each factory name is appended directly to this prefix to form the path passed to readBlocks.
     */
    private static String BASE_PATH = "/Models/pois/";

    /**
     * Holds per-model placement settings keyed by the model's file name, kept alongside the loaded
     * blocks so callers can look them up by name or by id.
     */
    public static class BuildingFactory {
        String name;
        int groundLevel;
        int yOffset;
        boolean aboveGround;

        public BuildingFactory( String name, int groundLevel, boolean aboveGround ) {
            // With no separate offset, yOffset equals groundLevel; entries such as dungeon-stairs
            // (10, 9) give the two different values.
            this(name, groundLevel, groundLevel, aboveGround);
        }

        public BuildingFactory( String name, int groundLevel, int yOffset, boolean aboveGround ) {
            this.name = name;
            this.groundLevel = groundLevel;
            this.yOffset = yOffset;
            this.aboveGround = aboveGround;
        }

        public String toString() {
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                                .add("name", name)
                                .add("groundLevel", groundLevel)
                                .add("yOffset", yOffset)
                                .add("aboveGround", aboveGround)
                                .toString();                               
        }
    }

    /**
     * Every model here is read at construction time, but entries absent from testBuildings are
     * reachable only by name and never through getRandomBuilding.
     */
    private static BuildingFactory[] allBuildings = new BuildingFactory[] {
        new BuildingFactory( "a-frame-proto.blocks", 1, true ),
        new BuildingFactory( "corn-rows.blocks", 1, true ),
        new BuildingFactory( "domed-temple.blocks", 1, true ),
        new BuildingFactory( "dungeon-stairs.blocks", 10, 9, true ),
        new BuildingFactory( "fence-low.blocks", 1, true ),
        new BuildingFactory( "fence-tall.blocks", 1, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "giant-skull-insides.blocks", 6, true ),
        new BuildingFactory( "graves1.blocks", 1, true ),
        new BuildingFactory( "graves2.blocks", 2, true ),
        new BuildingFactory( "graves3.blocks", 1, true ),
        new BuildingFactory( "graves4.blocks", 1, true ),
        new BuildingFactory( "keep1.blocks", 1, true ),
        new BuildingFactory( "lg-farmhouse.blocks", 1, true ),
        new BuildingFactory( "plowed-rows.blocks", 1, true ),
        new BuildingFactory( "pumpkin-altar.blocks", 0, true ),
        new BuildingFactory( "roman-temple2.blocks", 1, true ),
        new BuildingFactory( "ruined-altar.blocks", 2, 2, true ),
        new BuildingFactory( "ruined-altar2.blocks", 2, 2, true ),
        new BuildingFactory( "single-tower.blocks", 1, true ),
        new BuildingFactory( "small-airport.blocks", 1, true ),
        new BuildingFactory( "spawn-tower.blocks", 1, true ),
        new BuildingFactory( "stone-canopy.blocks", 1, true ),
        new BuildingFactory( "tall-dungeon.blocks", 12, 12, true ),
        new BuildingFactory( "test-bldg1.blocks", 1, true ),
        new BuildingFactory( "test-bldg2.blocks", 1, true ),
        new BuildingFactory( "test-bldg3.blocks", 1, true ),
        new BuildingFactory( "test-bldg4.blocks", 1, true ),
        new BuildingFactory( "test-bldg5.blocks", 1, true ),
        new BuildingFactory( "test-bldg6.blocks", 1, true ),
        new BuildingFactory( "test-bldg7.blocks", 1, true ),
        new BuildingFactory( "test-bldg8-b.blocks", 2, true ),
        new BuildingFactory( "test-bldg8.blocks", 2, true ),
        new BuildingFactory( "test-path1.blocks", 1, true ),
        new BuildingFactory( "test-path2.blocks", 1, true ),
        new BuildingFactory( "thatch-cottage.blocks", 1, true ),
        new BuildingFactory( "tower2.blocks", 1, true ),
        new BuildingFactory( "ruined-cobble-hut.blocks", 1, true ),
        new BuildingFactory( "small-stone-ruin.blocks", 1, true ),
        new BuildingFactory( "stone-cairn.blocks", 1, true ),
        new BuildingFactory( "tree-stump.blocks", 1, true ),
        new BuildingFactory( "tree-stump2.blocks", 1, true ),
        new BuildingFactory( "sm-well1.blocks", 3, true ),
        new BuildingFactory( "sm-well2.blocks", 3, true )
        };

    /**
     * Pool for getRandomBuilding. Selection is uniform over array slots, so a name repeated in the
     * list is chosen in proportion to its count: a name filling 8 of N slots has chance 8/N.
     */
    private static BuildingFactory[] testBuildings = new BuildingFactory[] {
        new BuildingFactory( "small-airport.blocks", 1, true ),
        new BuildingFactory( "ruined-altar2.blocks", 2, 2, true ),
        new BuildingFactory( "tower2.blocks", 1, true ),
        new BuildingFactory( "dungeon-stairs.blocks", 10, 9, true ),
        new BuildingFactory( "test-bldg1.blocks", 1, true ),
        new BuildingFactory( "test-bldg2.blocks", 1, true ),
        new BuildingFactory( "test-bldg3.blocks", 1, true ),
        new BuildingFactory( "test-bldg4.blocks", 1, true ),
        new BuildingFactory( "test-bldg5.blocks", 1, true ),
        new BuildingFactory( "test-bldg6.blocks", 1, true ),
        new BuildingFactory( "test-bldg7.blocks", 1, true ),
        new BuildingFactory( "tall-dungeon.blocks", 12, 12, true ),
        new BuildingFactory( "roman-temple2.blocks", 1, true ),
        new BuildingFactory( "test-bldg8-b.blocks", 2, true ),
        new BuildingFactory( "lg-farmhouse.blocks", 1, true ),
        new BuildingFactory( "ruined-altar2.blocks", 2, 2, true ),
        new BuildingFactory( "tower2.blocks", 1, true ),
        new BuildingFactory( "dungeon-stairs.blocks", 10, 9, true ),
        new BuildingFactory( "test-bldg1.blocks", 1, true ),
        new BuildingFactory( "test-bldg2.blocks", 1, true ),
        new BuildingFactory( "test-bldg3.blocks", 1, true ),
        new BuildingFactory( "test-bldg4.blocks", 1, true ),
        new BuildingFactory( "test-bldg5.blocks", 1, true ),
        new BuildingFactory( "test-bldg6.blocks", 1, true ),
        new BuildingFactory( "test-bldg7.blocks", 1, true ),
        new BuildingFactory( "tall-dungeon.blocks", 12, 12, true ),
        new BuildingFactory( "roman-temple2.blocks", 1, true ),
        new BuildingFactory( "test-bldg8-b.blocks", 2, true ),
        new BuildingFactory( "ruined-altar2.blocks", 2, 2, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "graves1.blocks", 1, true ),
        new BuildingFactory( "graves2.blocks", 2, true ),
        new BuildingFactory( "graves3.blocks", 1, true ),
        new BuildingFactory( "graves4.blocks", 1, true ),
        new BuildingFactory( "test-bldg1.blocks", 1, true ),
        new BuildingFactory( "test-bldg2.blocks", 1, true ),
        new BuildingFactory( "test-bldg3.blocks", 1, true ),
        new BuildingFactory( "test-bldg4.blocks", 1, true ),
        new BuildingFactory( "test-bldg5.blocks", 1, true ),
        new BuildingFactory( "test-bldg6.blocks", 1, true ),
        new BuildingFactory( "test-bldg8-b.blocks", 2, true ),
        new BuildingFactory( "ruined-altar2.blocks", 2, 2, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "graves1.blocks", 1, true ),
        new BuildingFactory( "graves2.blocks", 2, true ),
        new BuildingFactory( "graves3.blocks", 1, true ),
        new BuildingFactory( "graves4.blocks", 1, true ),
        new BuildingFactory( "test-bldg1.blocks", 1, true ),
        new BuildingFactory( "test-bldg2.blocks", 1, true ),
        new BuildingFactory( "test-bldg3.blocks", 1, true ),
        new BuildingFactory( "test-bldg4.blocks", 1, true ),
        new BuildingFactory( "test-bldg5.blocks", 1, true ),
        new BuildingFactory( "test-bldg6.blocks", 1, true ),
        new BuildingFactory( "test-bldg8-b.blocks", 2, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "graves1.blocks", 1, true ),
        new BuildingFactory( "graves2.blocks", 2, true ),
        new BuildingFactory( "graves3.blocks", 1, true ),
        new BuildingFactory( "graves4.blocks", 1, true ),
        new BuildingFactory( "graves1.blocks", 1, true ),
        new BuildingFactory( "graves2.blocks", 2, true ),
        new BuildingFactory( "graves3.blocks", 1, true ),
        new BuildingFactory( "graves4.blocks", 1, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "ruined-altar2.blocks", 2, 2, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "graves1.blocks", 1, true ),
        new BuildingFactory( "graves2.blocks", 2, true ),
        new BuildingFactory( "graves3.blocks", 1, true ),
        new BuildingFactory( "graves4.blocks", 1, true ),
        new BuildingFactory( "gallows1.blocks", 1, true ),
        new BuildingFactory( "graves1.blocks", 1, true ),
        new BuildingFactory( "graves2.blocks", 2, true ),
        new BuildingFactory( "graves3.blocks", 1, true ),
        new BuildingFactory( "graves4.blocks", 1, true ),
        new BuildingFactory( "test-bldg6.blocks", 1, true ),
        new BuildingFactory( "small-airport.blocks", 1, true ),
        new BuildingFactory( "giant-skull-insides.blocks", 6, true )
        };

    /**
     * This list is loaded without extra orientations, one id per entry, while allBuildings also
     * lists spawn-tower.blocks with its eight variants under the same name.
     */
    private static BuildingFactory[] spawnBuildings = new BuildingFactory[] {
        new BuildingFactory( "spawn-tower.blocks", 1, true )
    };

    /**
     * Loaded with all orientations like the other lists but left out of the random pool, so these
     * models are only reached by name.
     */
    private static BuildingFactory[] extraBuildings = new BuildingFactory[] {
        new BuildingFactory( "warehouse2x2-1.blocks", 1, true ),
        new BuildingFactory( "warehouse2x2-2.blocks", 1, true ),
        new BuildingFactory( "warehouse3x3-1.blocks", 1, true ),
        new BuildingFactory( "warehouse3x3-2.blocks", 1, true ),
        new BuildingFactory( "warehouse3x3-3.blocks", 1, true ),
        new BuildingFactory( "warehouse3x3-4.blocks", 1, true ),
        new BuildingFactory( "warehouse4x4-1.blocks", 1, true ),
        new BuildingFactory( "warehouse4x4-2.blocks", 1, true ),
        new BuildingFactory( "warehouse4x4-3.blocks", 1, true ),
        new BuildingFactory( "warehouse4x4-4.blocks", 1, true ),
        new BuildingFactory( "spirit-henge.blocks", 1, true ),
        new BuildingFactory( "spirit-henge-desert.blocks", 1, true )
    };

    /**
     * Owns every loaded BlockData. Keys come only from add and nothing removes them, so an id
     * stays valid for the registry's life.
     */
    private Map<BlockDataId, BlockData> index = new HashMap<>();
    /**
     * Maps a file name to all ids registered under it, in insertion order. Guava returns an empty
     * list rather than null for an unknown name.
     */
    private ListMultimap<String, BlockDataId> nameIndex = MultimapBuilder.hashKeys().arrayListValues().build();
    /**
     * A repeated name overwrites the earlier factory instance with the one from the later list.
     */
    private Map<String, BuildingFactory> factoryIndex = new HashMap<>();

    public TestBlockRegistry() {

        for( BuildingFactory factory : allBuildings ) {
            // A failed read is logged and skipped, leaving that name out of both indexes. Later
            // lookups then see an empty list or null, and no exception escapes the constructor.
            try {
                BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH + factory.name, true );
                // Wraps the read cells with null and an empty Vec3i array, the same shape used for
                // every transformed variant.
                BlockData blocks = new BlockData( bo.cells, null,  new Vec3i[0] );
                addAllOrientations( factory.name, blocks );
                // The factory is recorded only after its blocks are registered, so a name in
                // factoryIndex always has ids.
                factoryIndex.put(factory.name, factory);
            } catch( Exception e ) {
                log.error( "Error reading blocks:" + factory.name, e );
            }
        }

        // Names already loaded by the loop above are read again, and their variants are appended
        // under the same name.
        for( BuildingFactory factory : testBuildings ) {
            try {
                BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH + factory.name, true );
                BlockData blocks = new BlockData( bo.cells, null,  new Vec3i[0] );
                addAllOrientations( factory.name, blocks );
                factoryIndex.put(factory.name, factory);
            } catch( Exception e ) {
                log.error( "Error reading blocks:" + factory.name, e );
            }
        }

        for( BuildingFactory factory : spawnBuildings ){
            try{
                BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH+factory.name,true);
                BlockData blocks = new BlockData(bo.cells,null,new Vec3i[0]);
                // Only the file's cells as read are registered here, with no rotations or mirrors.
                nameIndex.put(factory.name, add(blocks));
                factoryIndex.put(factory.name, factory);
            }catch (Exception e){
                log.error("Error reading blocks:"+ factory.name, e);
            }
        }

        for( BuildingFactory factory : extraBuildings ) {
            try{
                BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH+factory.name,true);
                BlockData blocks = new BlockData(bo.cells,null,new Vec3i[0]);
                addAllOrientations(factory.name, blocks);
                factoryIndex.put(factory.name, factory);
            }catch (Exception e){
                log.error("Error reading blocks:"+ factory.name,e);
            }
        }
    }

    public BuildingFactory getFactory( String name ) {
        return factoryIndex.get(name);
    }

    public BuildingFactory getFactory( BlockDataId id ) {
        // Linear scan over every name/id pair, so cost grows with the number of registered
        // variants. It returns null for an id that was never filed in nameIndex.
        for( Map.Entry<String, BlockDataId> e : nameIndex.entries() ) {
            if( Objects.equals(e.getValue(), id) ) {
                return getFactory(e.getKey());
            }
        }
        return null;
    }

    public Vec3i getSize( BlockDataId dataId ) {
        BlockData data = get(dataId);
        // An unknown id yields null rather than an exception.
        if( data == null )
            return null;
        return data.getCells().getSize();
    }

    public BuildingFactory getSpawnTower() {
        // Returns the spawn list's sole entry, whose blocks are filed under spawn-tower.blocks.
        return spawnBuildings[0];
    }

public BuildingFactory getRandomBuilding( Random rand ) {
        // Draws only from testBuildings, so duplicates in that array weight the result.
        int i = rand.nextInt(testBuildings.length);
        return testBuildings[i];
    }

    public BlockDataId getRandomOrientation( BuildingFactory factory, Random rand ) {
        // Delegates by file name, so it only succeeds for factories whose file loaded.
        return getRandomOrientation( factory.name, rand );
    }

    public BlockDataId getRandomOrientation( String name, Random rand ) {
        // Each registered variant of the name is equally likely. An unknown name, or one whose
        // file failed to load, throws here instead of returning null.
        List<BlockDataId> list = find(name);
        if(list.isEmpty())
            throw new IllegalArgumentException("No orientations mapped for:" + name);
        int i = rand.nextInt(list.size());
        return list.get(i);
    }

    public BlockDataId getRandomFixedFacing( String name, int facing, Random rand ) {
        List<BlockDataId> list = find(name);
        rand.nextInt(1);
        return list.get(0);
    }

    public BlockDataId findFirst( String name ) {
        // The first id is the untransformed cells, because both the orientation routine and the
        // spawn loop register the original before any variant.
        List<BlockDataId> values = nameIndex.get(name);
        if( values.isEmpty() )
            return null;
        return values.get(0);
    }

    public List<BlockDataId> find( String name ) {
        return nameIndex.get(name);
    }

    public int size() {
        // Counts every variant, so one model loaded with all orientations adds eight.
        return index.size();
    }

    @Override
    public BlockData apply( BlockDataId id ) {
        // Lets the registry be passed to code that needs a Function from id to block data; it does
        // the same lookup as get.
        return index.get(id);
    }

    /**
     * Registers eight variants in a fixed order: the original, rotate with 1, 2 and 3, mirror in
     * x, mirror in z, then rotate with 1 followed by each mirror. Position 0 of the name's list is
     * therefore always the original, which findFirst relies on.
     */
    protected void addAllOrientations( String name, BlockData blocks ) {

        nameIndex.put( name, add(blocks) );


        CellArray cells = blocks.getCells();

        CellArray xformed = null;

        // Each single transform starts from the original cells, not from the previous result.
        xformed = CellUtils.rotate( cells, 1 );
        nameIndex.put( name, add(new BlockData(xformed, null,  new Vec3i[0])) );

        xformed = CellUtils.rotate( cells, 2 );
        nameIndex.put( name, add(new BlockData(xformed, null,  new Vec3i[0])) );


        xformed = CellUtils.rotate( cells, 3 );
        nameIndex.put( name, add(new BlockData(xformed, null,  new Vec3i[0])) );


        // And the x and z mirrors
        xformed = CellUtils.mirrorX( cells );
        nameIndex.put( name, add(new BlockData(xformed, null,  new Vec3i[0])) );

        xformed = CellUtils.mirrorZ( cells );
        nameIndex.put( name, add(new BlockData(xformed, null,  new Vec3i[0])) );

        // Mirrored rotations of the first only
        xformed = CellUtils.rotate( cells, 1 );
        // These last two variants are the only ones that chain a mirror onto a fresh rotation.
        xformed = CellUtils.mirrorX( xformed );
        nameIndex.put( name, add(new BlockData(xformed, null,  new Vec3i[0])) );

        xformed = CellUtils.rotate( cells, 1 );
        xformed = CellUtils.mirrorZ( xformed );
        nameIndex.put( name, add(new BlockData(xformed, null,  new Vec3i[0])) );
    }

    public BlockDataId add( BlockData blocks ) {
        // The id is the map's size before insertion, so ids run 0, 1, 2 in order and stay unique
        // because no entry is ever removed.
        BlockDataId id = new BlockDataId(index.size());
        index.put(id, blocks);
        return id;
    }

    public BlockData get( BlockDataId id ) {
        return index.get(id);
    }
}
