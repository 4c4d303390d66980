/*
 * Populates high-resolution tiles with point-of-interest structures: for each POI feature the
 * tile's sedectile lists, it sets the POI's trigger and limits entities, clears trees inside the
 * POI's footprint, picks a block set per child from the biome at that spot and a location-seeded
 * Random, creates or reuses a structure entity, and adds a BlockInsert tied to that entity. Tiles
 * whose insert layer already reached LEVEL_PROPER_IDS are left alone. Tiles loaded below that
 * level get an upgrade pass that only writes entity ids into existing inserts. The static
 * BuildingTypeIndex tables, filled once in the static initializer and shared by all instances, map
 * child type names to block file names for each of the three zones.
 */
package zenratia.world.town;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import zenratia.GameConstants;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.OwnedBy;
import zenratia.es.StructureInfo;
import zenratia.es.TriggerInfo;
import zenratia.world.BioInfo;
import zenratia.world.WorldFractal;
import zenratia.world.tile.FeatureId;
import zenratia.world.tile.Sedectile;
import zenratia.world.tile.SedectileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tile results live only in locals inside accept; across calls the instance keeps just its
 * constructor arguments, and the static typeIndexes table is shared by every instance.
 */
public class TestPoiTileFunction implements TileFunction {

    /**
     * Static so the nested static BuildingTypeIndex can also log through it when a type is
     * unmapped.
     */
    static Logger log = LoggerFactory.getLogger(TestPoiTileFunction.class);

    /**
     * Zone codes used as indexes into typeIndexes; MAX_TYPE sizes that array, so a new zone needs
     * a new code below MAX_TYPE and a table in the static initializer.
     */
    private static int TYPE_SNOW = 0;
    private static int TYPE_MODERATE = 1;
    private static int TYPE_DESERT = 2;
    private static int MAX_TYPE = 3;

    /**
     * Stored as the insert layer's generation level; any tile already at or above it returns early
     * in accept, so its inserts are not added twice.
     */
    private static int LEVEL_PROPER_IDS = 1; // add objectID reference to blocks and create StructureInfo

    /**
     * Turns a POI's world location into a cell id that seeds the per-POI Random, so rebuilding the
     * same tile repeats the same building picks and orientations.
     */
    private static Grid ID_GRID = new Grid(4, 1024, 4);

    /**
     * Fallback block set, used when a child type has no mapping in the zone table or the registry
     * has no factory for the chosen name.
     */
    private static String DEFAULT_BLOCKS = "spawn-tower.blocks";

    // The world is currently divided into three zones:  snow, moderate and desert
    private static BuildingTypeIndex[] typeIndexes = new BuildingTypeIndex[MAX_TYPE];

    private SedectileManager sedectileManager;
    private EntityData ed;
    private WorldFractal fractal;

    private Vec3d spawnLoc;
    private TileId spawnTileId;

    /**
     * Supplies the spawn tower and named factories, picks orientations, and resolves a BlockDataId
     * into BlockData for its cell sizes.
     */
    private TestBlockRegistry blocksRegistry;

    public TestPoiTileFunction( SedectileManager sedectileManager, EntityData ed, TestBlockRegistry blocksRegistry,
                                Vec3d spawnLoc, WorldFractal fractal ) {
        this.sedectileManager = sedectileManager;
        this.ed = ed;
        this.blocksRegistry = blocksRegistry;
        this.spawnLoc = spawnLoc;
        this.spawnTileId = TileId.fromWorld(spawnLoc.x, spawnLoc.y, spawnLoc.z);
        this.fractal = fractal;
    }

    /**
     * Runs the whole generation or upgrade for one tile; all entity changes go through ed, and all
     * inserts and tree removals are written into the tile's own layers.
     */
    @Override
    public void accept( Tile tile ) {

        TileId tileId = tile.getTileId();

        // Only high-resolution tiles carry inserts and trees that need structures, so only they
        // get the full pass.
        if( tile.getResolution() != Resolution.High ) {

            // Lower resolution tiles only make sure the sedectile is requested
            sedectileManager.getSedectile(tileId.getSedectileId());

            return;
        }

        InsertLayer inserts = tile.get(InsertLayer.class);

        // Read before the load check so the early return below can compare the stored level.
        int genLevel = inserts.getGenerationLevel();

        boolean upgradeIds = false;
        int upgradeCount = 0;

        // A negative load version means the layer was not loaded from saved data, so it is a fresh
        // tile and goes straight to full generation.
        if( inserts.getVersion().getLoadVersion() >= 0 ) {
            // If load version is set then we have some data and it may need to be upgraded

            if( genLevel >= LEVEL_PROPER_IDS ) {
                // Already generated with entity ids, so repeating the pass would duplicate
                // inserts.
                return;
            }

            log.info("Need to upgrade block insert IDs and add structure info to:" + tileId);
            // Loaded data below the current level: the child loop below only stamps object ids on
            // existing inserts and adds none.
            upgradeIds = true;
        }

        // Set before any POI is processed, so fresh tiles and upgraded tiles both end at the
        // current level.
        genLevel = LEVEL_PROPER_IDS;

        inserts.setGenerationLevel(genLevel);

        TreeLayer trees = tile.get(TreeLayer.class);
        // Without a tree layer the tree-clearing step below is skipped, but structures are still
        // placed.
        if( trees == null ) {
            log.warn("Trees have not been generated yet?");
        }

        // World coordinates of the tile's corner, used both to make the POI range tile-local for
        // trees and to test whether a child's footprint falls in this tile.
        Vec3i origin = tileId.getWorld(null);

        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        Sedectile sedectile = sedectileManager.getSedectile(tileId.getSedectileId());

        // Existing structures for this tile keyed by floored spawn position, so a rerun finds and
        // reuses the same entities instead of creating new ones.
        ListMultimap<Vec3i, EntityId> structureEntities = loadTileStructureEntities(tileId);
        // Built once per tile and compared by type id in findTownLimits to tell the limits entity
        // apart from other entities the POI owns.
        ObjectTypeInfo limitsType = ObjectTypeInfo.create("PoiLimits", ed);

        for( FeatureId<PointOfInterest> id : sedectile.getFeatureIds(tileId, PointOfInterest.class) ) {
            PointOfInterest poi = sedectileManager.getFeatures().getFeature(id, PointOfInterest.class);

            if( upgradeIds ) {
                log.info("Upgrading:" + poi);
            }

            // Same location always gives the same seed, and each child draws from this one Random
            // in order, so the child order fixes which building each child gets.
            long seed = ID_GRID.worldToId(poi.getLocation().toVec3d());

            Random rand = new Random(seed);

            // The feature's numeric id is reused directly as the POI's entity id, so the same POI
            // maps to the same entity across tiles.
            EntityId parentEntity = new EntityId(id.getId());

            // A POI with a single child gets no trigger or limits entity of its own below.
            boolean isIdentityPoi = poi.getChildren().length == 1;

            // Calculate the overall range covered by the POI's children
            Vec3i min = new Vec3i();
            Vec3i max = new Vec3i();
            // Fills min and max with the bounding corners of all child locations; both are changed
            // to tile-local values later in this iteration.
            PointOfInterest.calculateRange(poi.getChildren(), min, max);

            TileId poiTile = TileId.fromWorld(poi.getLocation());

            // A POI can span several tiles, but only the tile holding the POI's own location
            // writes its trigger and limits, so they are set once per POI.
            if( tileId.getId() == poiTile.getId() && !isIdentityPoi ) {
                // We only change the trigger when we're this POI's zone.

                // Figure out the component size that this POI should be
                double radius = Math.max( min.distance(poi.getLocation()), max.distance(poi.getLocation()) );
                // Radius is the farther of the two range corners from the POI location; for
                // distances 10.2 and 37.6 the radius is 37.6, inner becomes 38, and 76 is passed
                // as the trigger's last argument.
                int inner = (int)Math.ceil(radius);
                int plus = inner;
                log.info("Setting POI:" + parentEntity + " trigger for:" + poi.getLocation() + " radius:" + inner);
                ed.setComponents( parentEntity,
                                    TriggerInfo.create(tileId, 0, inner + plus ),
                                    ObjectTypeInfo.create(poi.getType(), ed)
                                    );

                // Add or update the limits entity, which is owned by the POI entity
                EntityId limits = findTownLimits(parentEntity, limitsType);
                if( limits == null ) {
                    log.info("Creating POI limits entity...");
                    limits = ed.createEntity();
                }

                // Box spans the children's range and is placed at min; for min (100,60,200) and
                // max (180,70,260) the size is (80,10,60), and y becomes 138 after the extra
                // height.
                Vec3i size = max.subtract(min);
                size.y += 128; // extra height for the limits box

                log.info("Setting POI limits for:" + min + " radius:" + size);
                ed.setComponents( limits,
                                  new SpawnPosition(GameConstants.PHYSICS_GRID, min.toVec3d()),
                                  TriggerInfo.create(TileId.fromWorld(min), size.x, size.y, size.z, 0 ),
                                  new OwnedBy(parentEntity),
                                  limitsType
                                );
            }

            // The range is shifted into tile-local coordinates in place because tree positions are
            // compared as tile-local x and z; y is ignored and both edges count as inside.
            if( trees != null ) {
                // Clear out any trees that might be in the area
                min.subtractLocal(origin);
                max.subtractLocal(origin);
                List<Tree> list = trees.getTrees();
                for( int i = 0; i < list.size(); i++ ) {
                    Tree tree = list.get(i);
                    if( tree.x >= min.x
                        && tree.z >= min.z
                        && tree.x <= max.x
                        && tree.z <= max.z ) {
                        // Removing shifts later trees down one slot, so the index steps back to
                        // revisit the slot the next tree moved into.
                        if( trees.removeTree(tree) ) {
                            // Compensate for the removed entry
                            i--;
                        }
                    }
                }
            }

            // getBioInfo fills and returns the passed object, so one instance is reused for every
            // child of this POI.
            BioInfo bio = new BioInfo();

            // Now let's swing through the children
            for( InsertInfo info : poi.getChildren() ) {
                String type = info.getType();

                if( upgradeIds ) {
                    log.info("    child:" + info);
                }

                TestBlockRegistry.BuildingFactory factory = null;

                // The spawn tower ignores the zone tables and takes no random draw here.
                if( "spawn".equals(type) ) {
                    factory = blocksRegistry.getSpawnTower();
                } else {
                    // Determine the zone/biome type for this building
                    Vec3i loc = info.getLocation();
                    bio = fractal.getBioInfo(loc.x, loc.y, loc.z, bio);

                    // Moderate unless one test matches; the two zone tests cannot both hold
                    // because desert needs temperature above 0.5 and snow at most 0.2857.
                    // Vegetation 0.05 with temperature 0.7 gives desert; temperature 0.2 with
                    // precipitation 0.3 gives snow; temperature 0.2 with precipitation 0.1 stays
                    // moderate.
                    int indexType = TYPE_MODERATE;
                    if( bio.vegetationLevel <= 0.1 && bio.temperature > 0.5 ) {
                        indexType = TYPE_DESERT;
                    } else if( bio.temperature <= 0.2857 && bio.precipitation > 0.167 ) {
                        indexType = TYPE_SNOW;
                    }
                    BuildingTypeIndex types = typeIndexes[indexType];

                    // So now we get the random selection from the index
                    String factoryId = types.getRandom(type, rand);

                    factory = blocksRegistry.getFactory(factoryId);
                    // A name in the zone table with no registered factory falls back to the
                    // default block set rather than failing.
                    if( factory == null ) {
                        log.error("No factory defined for:" + factoryId + " from:" + type);
                        factory = blocksRegistry.getFactory(DEFAULT_BLOCKS);
                    }
                }

                // A facing of -1 means any orientation may be chosen; either path draws from rand,
                // keeping the choice repeatable per POI.
                BlockDataId blockDataId;

                // Pick the orientation of the block data
                if( info.getFacing() != -1 )
                    blockDataId = blocksRegistry.getRandomFixedFacing(factory.name, info.getFacing(), rand);
                else {
                    blockDataId = blocksRegistry.getRandomOrientation(factory.name, rand);
                }
                int carveFlags = 2;

                // Resolved only to read the cell sizes used for the footprint, trigger and insert.
                BlockData data = blocksRegistry.apply(blockDataId);

                Vec3i loc = null;

                int xSize = data.getCells().getSizeX();
                int ySize = data.getCells().getSizeY();
                int zSize = data.getCells().getSizeZ();

                if( "spawn".equals(type) ) {
                    // It's the spawn tower
                    loc = info.getLocation();
                } else {
                    loc = info.getLocation();
                }

                // Adjust relative to the ground
                loc = loc.add(0, -factory.yOffset, 0);

                // Some locations might be outside of this tile
                if( !intersects(origin, loc, xSize, zSize) ) {
                    if( log.isTraceEnabled() ) {
                        log.trace("Skipping out of tile:" + loc + " size:" + data.getCells().getSize());
                    }
                    continue;
                }

                // Matches on the floored spawn position written by setComponents below, so a rerun
                // at the same spot finds the same entity.
                List<EntityId> existing = structureEntities.get(loc);
                EntityId structure = null;
                if( existing.isEmpty() ) {
                    if( log.isTraceEnabled() ) {
                        log.trace("creating entity for " + factory.name);
                    }
                    structure = ed.createEntity();
                } else if( existing.size() != 1 ) {
                    if( log.isTraceEnabled() ) {
                        log.trace("disambiguating entity at location:" + loc);
                    }
                    for( EntityId ei : existing ) {
                        StructureInfo structureInfo = ed.getComponent( ei, StructureInfo.class );
                        if( !blockDataId.equals(structureInfo.getBlockDataId()) ) {
                            continue;  // not really same structure
                        }
                        if( log.isTraceEnabled() ) {
                            log.trace( "found entity:" + ei);
                        }
                        structure = ei;
                        break;
                    }
                    if( structure == null ) {
                        // There are structures at this location but none matched the block data ID
                        // so default to creating a new one.
                        log.warn("Location:" + loc + " has multiple structures but none matched:" + blockDataId);
                        structure = ed.createEntity();

                        if( log.isTraceEnabled() ) {
                            log.trace("creating another entity for " + factory.name);
                        }
                    }
                } else {
                    if( log.isTraceEnabled() ) {
                        log.trace("reusing existing entity:" + existing.get(0) + " for " + factory.name);
                    }
                    structure = existing.get(0);
                }

                // The smaller horizontal side of the footprint; for a 7 by 12 building it is 7.
                int approachDistance = Math.min(xSize, zSize);
                // Overwrites the components on reused entities too, so the factory, block data and
                // owning POI are refreshed on every pass.
                ed.setComponents( structure,
                                    new SpawnPosition(GameConstants.PHYSICS_GRID, loc.toVec3d()),
                                    StructureInfo.create(factory.name, blockDataId, tileId, parentEntity, ed),
                                    TriggerInfo.create(tileId, xSize, ySize, zSize, approachDistance),
                                    ObjectTypeInfo.create("Structure", ed)
                                 );

                // Loaded tiles already have their inserts; only the object id must be written onto
                // the insert at this location with the same block data.
                if( upgradeIds ) {
                    log.info("Need to upgrade block insert at:" + loc + "  blockDataId:" + blockDataId );

                    // For this upgrade we just need to find/verify the BlockInsert for this structure
                    // and set the objectId.
                    List<BlockInsert> list = inserts.getInserts();

                    boolean found = false;
                    for( BlockInsert insert : list ) {
                        // Inserts are matched by exact world position, the same shifted loc used
                        // when they were first added.
                        if( !insert.world.equals(loc) ) {
                            continue;
                        }
                        if( Objects.equals(blockDataId, insert.blockDataId) ) {
                            log.info("Upgrading:" + insert + " to entityId:" + structure);
                            insert.objectId = structure.getId();
                            found = true;
                            break;
                        } else {
                            log.warn("Found block data but blockDataId didn't match:" + blockDataId);
                        }
                    }
                    if( !found ) {
                        log.warn("Never found an insert for:" + loc + "  blockDataId:" + blockDataId + "  tileOrigin:" + origin + " feature size:" + data.getCells().getSize() );
                    } else {
                        upgradeCount++;
                    }

                    // Skips adding an insert so the loaded inserts are not duplicated.
                    continue; // for this pass, we are skipping adding the inserts
                }

                if( log.isDebugEnabled() ) {
                    log.debug("Create BlockInsert at:" + loc);
                }
                // The insert carries the structure entity's id, linking the placed blocks back to
                // the entity that describes them.
                inserts.addInsert( new BlockInsert(loc, blockDataId, carveFlags, xSize, ySize, zSize, factory.aboveGround, factory.groundLevel, structure.getId()) );
            }
        }

        // The layer version is flagged as changed only when an upgrade actually wrote ids into
        // inserts.
        if( upgradeCount > 0 ) {
            log.info("Upgraded:" + upgradeCount + "inserts, marking layer changed for:" + tileId);
            inserts.getVersion().markChanged();
        }
    }

    /**
     * Tests only x and z against a 1024-wide tile; the footprint counts as inside when it overlaps
     * the tile's range. With origin x 1024, a structure at x 1000 of width 30 gives xMin -24 and
     * xMax 6, so it is inside; at x 2048 xMin is 1024, so it is outside.
     */
    protected boolean intersects( Vec3i tileOrigin, Vec3i world, int xSize, int zSize ) {

        // Translate the world into tile coords
        int xMin = world.x- tileOrigin.x;
        int zMin = world.z - tileOrigin.z;
        int xMax = xMin + xSize;
        int zMax = zMin + zSize;

        // Strict test, so a footprint whose far edge lands exactly on the tile's near edge still
        // counts as inside.
        if( xMax < 0 || zMax < 0 ) {
            return false;
        }
        if( xMin >= 1024 || zMin >= 1024 ) {
            return false;
        }
        return true;
    }

    /**
     * Keys are floored spawn positions so they compare equal to the integer locations computed in
     * accept; several entities at one spot are all kept under one key.
     */
    protected ListMultimap<Vec3i, EntityId> loadTileStructureEntities( TileId tileId ) {
        ListMultimap<Vec3i, EntityId> map = MultimapBuilder.hashKeys().arrayListValues().build();

        for( EntityId id : ed.findEntities( StructureInfo.tileFilter(tileId), StructureInfo.class, SpawnPosition.class ) ) {
            SpawnPosition pos = ed.getComponent(id, SpawnPosition.class);
            map.put(pos.getLocation().floor(), id);
        }

        return map;
    }

    /**
     * Returns the first owned entity whose type id matches, or null when the POI has no limits
     * entity yet.
     */
    protected EntityId findTownLimits( EntityId townId, ObjectTypeInfo type ) {
        int typeId = type.getTypeId();
        for( EntityId id : ed.findEntities( OwnedBy.filter(townId), OwnedBy.class, TriggerInfo.class, ObjectTypeInfo.class) ) {
            ObjectTypeInfo typeInfo = ed.getComponent(id, ObjectTypeInfo.class);
            if( typeInfo.getTypeId() == typeId ) {
                return id;
            }
        }
        return null;
    }

    /**
     * Maps a child type name to a list of block file names; repeating a name in a list raises its
     * chance of being picked.
     */
    private static class BuildingTypeIndex {
        private ListMultimap<String,String> index = MultimapBuilder.hashKeys().arrayListValues().build();

        public BuildingTypeIndex() {
        }

        public void map( String type, String... blocks ) {
            for( String b : blocks ) {
                index.put(type, b);
            }
        }

        /**
         * Guava's ListMultimap returns an empty list for an unknown key, so the empty test is what
         * catches unmapped types.
         */
        public String getRandom( String type, Random rand ) {
            List<String> list = index.get(type);
            if( list == null || list.isEmpty() ) {
                log.error("Unmapped type:" + type);
                // This path draws nothing from rand, so it does not move the sequence for later
                // children.
                return DEFAULT_BLOCKS;
            }

            // Uniform over the list, so for snow "cliff2" with four of each altar both come up
            // half the time.
            int i = rand.nextInt(list.size());
            return list.get(i);
        }
    }

    static {
        // Fills one table per zone; any child type missing from a zone's table logs an error and
        // falls back to DEFAULT_BLOCKS when built there.
        BuildingTypeIndex index;

        // Snow biome buildings
        index = typeIndexes[TYPE_SNOW] = new BuildingTypeIndex();
        index.map("cliff1", "ruined-cobble-hut.blocks",
                          "small-stone-ruin.blocks",
                          "stone-cairn.blocks");
        index.map("cliff2", "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks");
        index.map("cliff3", "domed-temple.blocks",
                          "keep1.blocks",
                          "single-tower.blocks",
                          "tall-dungeon.blocks",
                          "tower2.blocks",
                          "giant-skull-insides.blocks");
        index.map("isolated1", "small-stone-ruin.blocks",
                               "test-path1.blocks",
                               "test-path2.blocks",
                               "pumpkin-altar.blocks");
        index.map("isolated2", "stone-cairn.blocks",
                               "ruined-altar.blocks",
                               "ruined-altar2.blocks");
        index.map("spirit-henge", "spirit-henge.blocks");
        index.map("isolated3", "domed-temple.blocks",
                               "dungeon-stairs.blocks",
                               "roman-temple2.blocks",
                               "stone-canopy.blocks",
                               "keep1.blocks",
                               "single-tower.blocks",
                               "tall-dungeon.blocks",
                               "tower2.blocks");
        index.map("well", "sm-well1.blocks", "sm-well2.blocks");
        index.map("building1", "test-bldg8.blocks", "test-bldg8-b.blocks");
        // Three of the seven entries are the same file, so it comes up three times in seven draws.
        index.map("building2", "a-frame-proto.blocks",
                               "a-frame-proto.blocks",
                               "a-frame-proto.blocks",
                               "lg-farmhouse.blocks",
                               "test-bldg1.blocks",
                               "test-bldg2.blocks",
                               "test-bldg7.blocks");
        index.map("building3", "test-bldg5.blocks", "test-bldg6.blocks");
        index.map("garden", "plowed-rows.blocks");
        index.map("corn", "plowed-rows.blocks");
        index.map("gallows", "gallows1.blocks");
        index.map("graves", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("tower1", "keep1.blocks", "single-tower.blocks", "tower2.blocks");
        index.map("airport1", "small-airport.blocks");
        index.map("temple1", "stone-canopy.blocks");
        index.map("temple2", "roman-temple2.blocks", "domed-temple.blocks");
        index.map("farm1", "thatch-cottage.blocks");
        index.map("farm2", "test-bldg3.blocks", "test-bldg4.blocks");
        index.map("farm3", "lg-farmhouse.blocks");
        index.map("warehouse-sm", "warehouse2x2-1.blocks", "warehouse2x2-2.blocks");
        index.map("warehouse-lg", "warehouse3x3-1.blocks", "warehouse3x3-2.blocks", "warehouse3x3-3.blocks", "warehouse3x3-4.blocks",
        						  "warehouse4x4-1.blocks", "warehouse4x4-2.blocks", "warehouse4x4-3.blocks", "warehouse4x4-4.blocks");

        // Moderate biome buildings
        index = typeIndexes[TYPE_MODERATE] = new BuildingTypeIndex();
        // Moderate zone; mostly the same as snow, but with more variety in the cliff and isolated
        // lists.
        index.map("cliff1", "ruined-cobble-hut.blocks",
                          "small-stone-ruin.blocks",
                          "stone-cairn.blocks");
        // Eight altar entries and four graves give each altar a chance of four in twelve and each
        // graves set one in twelve.
        index.map("cliff2", "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "graves1.blocks",
                          "graves2.blocks",
                          "graves3.blocks",
                          "graves4.blocks");
        index.map("cliff3", "domed-temple.blocks",
                          "keep1.blocks",
                          "single-tower.blocks",
                          "tall-dungeon.blocks",
                          "tower2.blocks",
                          "giant-skull-insides.blocks");
        index.map("isolated1", "fence-low.blocks",
                               "fence-tall.blocks",
                               "small-stone-ruin.blocks",
                               "tree-stump.blocks",
                               "tree-stump2.blocks",
                               "sm-well1.blocks",
                               "sm-well2.blocks",
                               "test-path1.blocks",
                               "test-path2.blocks",
                               "pumpkin-altar.blocks" );
        index.map("isolated2", "graves1.blocks",
                               "graves2.blocks",
                               "graves3.blocks",
                               "graves4.blocks",
                               "stone-cairn.blocks",
                               "ruined-altar.blocks",
                               "ruined-altar2.blocks" );
        index.map("spirit-henge", "spirit-henge.blocks");
        index.map("isolated3", "domed-temple.blocks",
                               "dungeon-stairs.blocks",
                               "roman-temple2.blocks",
                               "stone-canopy.blocks",
                               "keep1.blocks",
                               "single-tower.blocks",
                               "tall-dungeon.blocks",
                               "tower2.blocks");
        index.map("well", "sm-well1.blocks", "sm-well2.blocks");
        index.map("building1", "test-bldg3.blocks", "test-bldg4.blocks", "test-bldg7.blocks", "lg-farmhouse.blocks");
        index.map("building2", "test-bldg1.blocks", "test-bldg2.blocks");
        index.map("building3", "test-bldg5.blocks", "test-bldg6.blocks");
        // Moderate gardens and corn use corn rows, where snow and desert use plowed rows.
        index.map("garden", "corn-rows.blocks");
        index.map("corn", "corn-rows.blocks");
        index.map("gallows", "gallows1.blocks");
        index.map("graves", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("tower1", "keep1.blocks", "single-tower.blocks", "tower2.blocks");
        index.map("airport1", "small-airport.blocks");
        index.map("temple1", "stone-canopy.blocks");
        index.map("temple2", "roman-temple2.blocks", "domed-temple.blocks");
        index.map("farm1", "thatch-cottage.blocks");
        index.map("farm2", "test-bldg3.blocks", "test-bldg4.blocks");
        index.map("farm3", "lg-farmhouse.blocks");
        index.map("warehouse-sm", "warehouse2x2-1.blocks", "warehouse2x2-2.blocks");
        index.map("warehouse-lg", "warehouse3x3-1.blocks", "warehouse3x3-2.blocks", "warehouse3x3-3.blocks", "warehouse3x3-4.blocks",
        						  "warehouse4x4-1.blocks", "warehouse4x4-2.blocks", "warehouse4x4-3.blocks", "warehouse4x4-4.blocks");

        // Desert biome buildings
        index = typeIndexes[TYPE_DESERT] = new BuildingTypeIndex();
        // Desert zone; its isolated list drops the stumps and pumpkin altar and keeps the fences,
        // wells and paths.
        index.map("cliff1", "ruined-cobble-hut.blocks",
                          "small-stone-ruin.blocks",
                          "stone-cairn.blocks");
        index.map("cliff2", "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "ruined-altar.blocks",
                          "ruined-altar2.blocks",
                          "graves1.blocks",
                          "graves2.blocks",
                          "graves3.blocks",
                          "graves4.blocks");
        index.map("cliff3", "domed-temple.blocks",
                          "keep1.blocks",
                          "single-tower.blocks",
                          "tall-dungeon.blocks",
                          "tower2.blocks",
                          "giant-skull-insides.blocks");
        index.map("isolated1", "fence-low.blocks",
                               "fence-tall.blocks",
                               "small-stone-ruin.blocks",
                               "sm-well1.blocks",
                               "sm-well2.blocks",
                               "test-path1.blocks",
                               "test-path2.blocks" );
        index.map("isolated2", "graves1.blocks",
                               "graves2.blocks",
                               "graves3.blocks",
                               "graves4.blocks",
                               "stone-cairn.blocks",
                               "ruined-altar.blocks",
                               "ruined-altar2.blocks" );
        // Only zone with its own spirit henge block set.
        index.map("spirit-henge", "spirit-henge-desert.blocks");
        index.map("isolated3", "domed-temple.blocks",
                               "dungeon-stairs.blocks",
                               "roman-temple2.blocks",
                               "stone-canopy.blocks",
                               "keep1.blocks",
                               "single-tower.blocks",
                               "tall-dungeon.blocks",
                               "tower2.blocks");
        index.map("well", "sm-well1.blocks", "sm-well2.blocks");
        index.map("building1", "test-bldg8.blocks", "test-bldg8-b.blocks");
        index.map("building2", "lg-farmhouse.blocks", "test-bldg1.blocks", "test-bldg2.blocks");
        index.map( "building3", "test-bldg5.blocks", "test-bldg6.blocks" );
        index.map("garden", "plowed-rows.blocks");
        index.map("corn", "plowed-rows.blocks");
        index.map("gallows", "gallows1.blocks");
        index.map("graves", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("tower1", "keep1.blocks", "single-tower.blocks", "tower2.blocks");
        index.map("airport1", "small-airport.blocks");
        index.map("temple1", "stone-canopy.blocks");
        index.map("temple2", "roman-temple2.blocks", "domed-temple.blocks");
        // Desert "farm1" uses the same pair as its "building1" rather than the thatch cottage.
        index.map("farm1", "test-bldg8.blocks", "test-bldg8-b.blocks");
        index.map("farm2", "test-bldg3.blocks", "test-bldg4.blocks");
        index.map("farm3", "lg-farmhouse.blocks");
        index.map("warehouse-sm", "warehouse2x2-1.blocks", "warehouse2x2-2.blocks");
        index.map("warehouse-lg", "warehouse3x3-1.blocks", "warehouse3x3-2.blocks", "warehouse3x3-3.blocks", "warehouse3x3-4.blocks",
        						  "warehouse4x4-1.blocks", "warehouse4x4-2.blocks", "warehouse4x4-3.blocks", "warehouse4x4-4.blocks");

    }

}
