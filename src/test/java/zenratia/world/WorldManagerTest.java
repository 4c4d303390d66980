/*
 * Builds one world from a fixed seed in a temporary folder and checks it through tests that share
 * static state and run in @Order. createWorld finds the fractal's spawn, turns three tile-local
 * spots into world points with ground heights, and writes river, pond and road JSON files named by
 * the seed into the working directory. It then creates the world and deletes those files. The last
 * test closes and reloads the world, replacing wm and ed, so it has to run after every other test.
 * The helpers read cells, fluids and high-resolution tiles through the current wm.
 */
package zenratia.world;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.WorldView;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.morph.Morphology;
import com.simsilica.mworld.tile.morph.MorphologyLayer;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;

import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.ContainedIn;
import zenratia.es.MapMarker;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.OwnedBy;
import zenratia.es.StructureInfo;
import zenratia.es.TriggerInfo;
import zenratia.world.cave.CaveNetworkGenerator;
import zenratia.world.cave.PointInfluencer;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;
import zenratia.world.tile.FeatureId;
import zenratia.world.tile.RegionGenerator;
import zenratia.world.tile.SeaCostGenerator;
import zenratia.world.tile.Sedectile;
import zenratia.world.tile.TestPoiGenerator;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  One world, with a river, a pond and a road file, checked from creation to
 *  reload.  Places are picked relative to the tile holding the spawn.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Tag("own-jvm")
public class WorldManagerTest {

    /**
     * Also prefixes the feature file names, as in "53-rivers.json".
     */
    static final long SEED = 53;
    /**
     * Suffixes of the files written before creation and deleted afterwards.
     */
    static final String[] FILES = { "-rivers.json", "-ponds.json", "-roads.json" };

    /**
     * Static, so a single directory holds the world folder "w" for every test in the class.
     */
    @TempDir
    static Path dir;

    static WorldInfo info;
    /**
     * Replaced by the reload test, so earlier tests must not keep their own copy.
     */
    static WorldManager wm;
    static EntityData ed;
    static TileId spawnTile;
    /**
     * World x, z of the spawn tile's origin; tile-local offsets such as those in spots are added
     * to it.
     */
    static Vec3i origin;
    // Tile-local x, z of the river middle, the pond centre and the road middle, made world x, z
    // with the ground elevation there
    static int[][] spots = { { 240, 150, 0 }, { 400, 176, 0 }, { 704, 160, 0 } };

    @BeforeAll
    static void createWorld() {
        WorldFractal fractal = new WorldFractal(SEED);
        Vec3d spawn = WorldUtils.findSpawn(fractal);
        origin = TileId.fromWorld(spawn.x, spawn.y, spawn.z).getWorld(null);
        // Each spot becomes world x, world z and floored ground elevation; with an origin of (ox,
        // oz), { 240, 150, 0 } becomes { ox + 240, oz + 150, ground }.
        for( int[] s : spots ) {
            s[0] += origin.x;
            s[1] += origin.z;
            s[2] = (int)Math.floor(fractal.getElevation(s[0], s[1]));
            // The river, pond and road must be laid on land, so each spot's elevation must be at
            // least 130.
            assertTrue(s[2] >= 130, "land expected at " + s[0] + ", " + s[1]);
        }
        int[] r = spots[0], p = spots[1], d = spots[2];
        // The river runs 100 blocks along z, from 50 before the spot to 50 after it, at the spot's
        // ground height.
        write("-rivers.json", "[{'depth':3,'points':[{'x':%d,'y':%d,'z':%d,'width':6},{'x':%d,'y':%d,'z':%d,'width':6}]}]",
              r[0], r[2], r[1] - 50, r[0], r[2], r[1] + 50);
        write("-ponds.json", "[{'x':%d,'y':%d,'z':%d,'radius':8,'depth':4}]", p[0], p[2], p[1]);
        // The road's y is two above the ground, which the road test reads back.
        write("-roads.json", "[{'width':3,'points':[{'x':%d,'y':%d,'z':%d},{'x':%d,'y':%d,'z':%d}]}]",
              d[0], d[2] + 2, d[1] - 50, d[0], d[2] + 2, d[1] + 50);
        // The finally block removes the JSON files from the working directory even if creation
        // throws.
        try {
            info = WorldLibrary.create(dir.resolve("w").toFile(), "Testland", SEED);
            wm = WorldManager.createWorld(info);
        } finally {
            // The tile functions read the files when the world is created
            deleteFiles();
        }
        ed = wm.getEntityData();
        Vec3d s = info.getSpawnPoint();
        spawnTile = TileId.fromWorld(s.x, s.y, s.z);
    }

    @AfterAll
    static void closeWorld() throws Exception {
        // wm is still null when createWorld failed before the world was made.
        if( wm != null ) {
            wm.close();
        }
    }

    /**
     * The file name is relative, so it lands in the working directory; single quotes in the
     * template become double quotes, giving valid JSON.
     */
    static void write( String suffix, String json, Object... args ) {
        try {
            Files.writeString(new File(SEED + suffix).toPath(), String.format(json, args).replace('\'', '"'));
        } catch( Exception e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The result of delete is ignored, so a file that is already gone is not an error.
     */
    static void deleteFiles() {
        for( String f : FILES ) {
            new File(SEED + f).delete();
        }
    }

    /**
     * The raw cell value, with generation stage, type and masks together.
     */
    static int cell( int x, int y, int z ) {
        return wm.getWorld().getWorldCell(new Vec3d(x, y, z));
    }

    /**
     *  The generation stage and block type of the cell, without its masks.
     */
    static String kind( int x, int y, int z ) {
        int v = cell(x, y, z);
        // For example "Terrain:" followed by the numeric block type.
        return CellGenType.getType(v) + ":" + MaskUtils.getType(v);
    }

    static int fluid( int x, int y, int z ) {
        // Only the low 8 bits of the fluid value are kept.
        return new WorldView(wm.getWorld()).getFluid(new Vec3d(x, y, z)) & 0xff;
    }

    static int block( String name ) {
        // Gives -1 when no cube block has that name.
        return BlockTypeIndex.findType(new BlockName(name, "cube"), -1);
    }

    static Tile tile( TileId id ) {
        return wm.getTileManager().getTile(id, Resolution.High);
    }

    /**
     *  True where no insert or morphology of the tile reaches x, z.
     */
    static boolean untouched( Tile tile, int x, int z ) {
        for( BlockInsert b : tile.get(InsertLayer.class).getInserts() ) {
            // Inserts get a one-block margin on every side: an insert at x 100 with xSize 10
            // blocks x 99 to 110.
            if( x >= b.world.x - 1 && x <= b.world.x + b.xSize && z >= b.world.z - 1 && z <= b.world.z + b.zSize ) {
                return false;
            }
        }
        for( Morphology m : tile.get(MorphologyLayer.class).getMorphology() ) {
            // Morphology bounds are half-open, with the max excluded and no margin.
            if( x >= m.getMin().x && x < m.getMax().x && z >= m.getMin().z && z < m.getMax().z ) {
                return false;
            }
        }
        return true;
    }

    static Set<EntityId> claimMarkers( EntityId claim ) {
        // The claim entity carries a ClaimMarker for itself, so the result includes it.
        return ed.findEntities(Filters.fieldEquals(ClaimMarker.class, "claim", claim), ClaimMarker.class);
    }

    @Test
    @Order(1)
    public void newWorldHasItsFilesWorldEntityAndSpawnClaim() throws Exception {
        // Each file a new world must have in its folder.
        for( String f : new String[] { "world-info.json", "blocks.bset", "last-global-blocks.bset", "block.index",
                                       "fluids.fset", "last-global-fluids.fset", "fluid.index", "fabrics.fabs",
                                       "fabrics.index", "swatch.shapes", "swatch.index", "substances.subs",
                                       "substances.index", "entities" } ) {
            assertTrue(info.getFile(f).exists(), f);
        }
        assertEquals(512, ImageIO.read(info.getFile("preview.png")).getWidth());

        EntityId world = wm.getWorldEntity();
        assertEquals("Testland", ed.getComponent(world, Name.class).getName());
        assertEquals(SEED, ed.getComponent(world, WorldSeed.class).getSeed());
        // 400 to 499 years of game time
        assertTrue(ed.getComponent(world, WorldAge.class).getRealTimeNanos() > 0);

        // Exactly one claim, the spawn claim, exists in a new world.
        Set<EntityId> claims = wm.findWorldItems(ContainedIn.class, ClaimArea.class);
        assertEquals(1, claims.size());
        EntityId claim = claims.iterator().next();
        Vec3i spawn = info.getSpawnPoint().floor();
        ClaimArea area = ed.getComponent(claim, ClaimArea.class);
        // The area reaches 10 blocks each way from the floored spawn: spawn x 100 gives min x 90
        // and max x 110.
        assertEquals(List.of(spawn.x - 10, spawn.z - 10, spawn.x + 10, spawn.z + 10),
                     List.of(area.getMin().x, area.getMin().z, area.getMax().x, area.getMax().z));
        MapMarker marker = ed.getComponent(claim, MapMarker.class);
        assertEquals("spawn", marker.getType(ed));
        // The marker stands at the centre of the spawn block in x.
        assertEquals(spawn.x + 0.5, marker.getLocation().x);

        Set<EntityId> corners = claimMarkers(claim);
        // Removing the claim itself leaves only the corner markers.
        corners.remove(claim);
        assertEquals(4, corners.size());
        for( EntityId corner : corners ) {
            assertEquals("CornerMarker", ed.getComponent(corner, ObjectTypeInfo.class).getTypeName(ed));
            Vec3i pos = ed.getComponent(corner, SpawnPosition.class).getLocation().floor();
            // Each corner is 10 blocks off on both axes, so it stands at a corner of the area.
            assertEquals(List.of(10, 10), List.of(Math.abs(pos.x - spawn.x), Math.abs(pos.z - spawn.z)));
            // Corners stand on the ground, at the column's elevation.
            assertEquals(wm.getElevation(pos.x, pos.z), pos.y);
        }
    }

    @Test
    @Order(2)
    public void terrainFollowsTheFractalWithSeaTreesFloraAndCaves() {
        Tile tile = tile(spawnTile);
        TerrainImage image = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        Set<Integer> floraGround = Set.of(block("grass"), block("dry-grass"), block("sand"));
        int land = 0, sea = 0, flora = 0;
        // Samples a 7 x 7 grid at tile-local 16, 176, ..., 976 on both axes.
        for( int i = 16; i < 1024; i += 160 ) {
            for( int k = 16; k < 1024; k += 160 ) {
                int x = origin.x + i, z = origin.z + k, e = wm.getElevation(x, z);
                // Points that inserts or morphology reach are skipped, since the terrain there may
                // not match the image.
                if( !untouched(tile, x, z) ) {
                    continue;
                }
                // A base type of 0 is expected to be built as dirt.
                int base = TerrainTypes.getBaseType(image.getType(i, k));
                assertEquals("Terrain:" + (base == 0 ? block("dirt") : base), kind(x, e - 1, z));
                // The elevation is the first height above the terrain, so the cell at it is not
                // Terrain.
                assertNotEquals(CellGenType.Terrain, CellGenType.getType(cell(x, e, z)));
                if( e < WorldFractal.SEA_LEVEL ) {
                    sea++;
                    // Sea water fills the column up to one below SEA_LEVEL and stops there.
                    assertEquals(TerrainElevationGenerator.WATER, fluid(x, WorldFractal.SEA_LEVEL - 1, z));
                    assertEquals(0, fluid(x, WorldFractal.SEA_LEVEL, z));
                    continue;
                }
                land++;
                // Flora only ever stands on the ground of a grass, dry grass or sand biome
                for( int j = 0; j < 32; j++ ) {
                    // Scans the 32-block row of the chunk column holding x, z: x 1000 gives fx 992
                    // to 1023, and z is rounded down to a multiple of 32.
                    int fx = (x & ~31) + j, fz = z & ~31, fe = wm.getElevation(fx, fz);
                    if( CellGenType.getType(cell(fx, fe, fz)) == CellGenType.Flora && untouched(tile, fx, fz) ) {
                        flora++;
                        assertTrue(floraGround.contains(MaskUtils.getType(cell(fx, fe - 1, fz))));
                    }
                }
            }
        }
        // More than three of each land and sea sample are needed, so the grid must cover both.
        assertTrue(land > 3 && sea > 3 && flora > 0, "land:" + land + " sea:" + sea + " flora:" + flora);

        List<Tree> trees = tile.get(TreeLayer.class).getTrees();
        assertFalse(trees.isEmpty());
        // At most the first 20 trees are checked.
        for( Tree t : trees.subList(0, Math.min(20, trees.size())) ) {
            // The trunk is checked at the tree's base y and the leaves one cell above its top, y +
            // height - 1.
            int x = origin.x + t.x, z = origin.z + t.z, top = t.y + t.height - 1;
            assertEquals("Tree:" + t.trunkType, kind(x, t.y, z));
            assertEquals("Tree:" + t.leavesType, kind(x, top + 1, z));
        }

        // Every cave part carves the ground it runs through
        MapMarker cave = null;
        // The loop keeps the last cave marker found, if any.
        for( EntityId id : ed.findEntities(Filters.fieldEquals(MapMarker.class, "typeId",
                                                               ed.getStrings().getStringId("cave", true)), MapMarker.class) ) {
            cave = ed.getComponent(id, MapMarker.class);
        }
        assertNotNull(cave, "no cave entrance");
        Vec3i caveOrigin = cave.getTileId().getWorld(null);
        int carved = 0;
        for( Morphology m : tile(cave.getTileId()).get(MorphologyLayer.class).getMorphology() ) {
            // Only morphology from PointInfluencer's package counts as a cave part.
            if( m.getClass().getPackage() != PointInfluencer.class.getPackage() ) {
                continue;
            }
            // Bounds are clipped to the cave's own tile, 1024 blocks wide from its origin.
            for( int x = Math.max(m.getMin().x, caveOrigin.x); x < Math.min(m.getMax().x, caveOrigin.x + 1024); x++ ) {
                for( int z = Math.max(m.getMin().z, caveOrigin.z); z < Math.min(m.getMax().z, caveOrigin.z + 1024); z++ ) {
                    int e = wm.getElevation(x, z);
                    // Stops below e - 1, so the top ground cell of each column is never counted.
                    for( int y = m.getMin().y; y < Math.min(m.getMax().y, e - 1); y++ ) {
                        // Where the part turns a solid input of 1 into 0, it carves there, and the
                        // world cell must be empty.
                        if( m.applyCell(x, y, z, 1) == 0 ) {
                            assertEquals(0, cell(x, y, z), "at " + x + ", " + y + ", " + z);
                            carved++;
                        }
                    }
                }
            }
        }
        assertTrue(carved > 50, "carved:" + carved);
    }

    @Test
    @Order(3)
    public void sedectileGenerationRunsEveryStepAndStoresPois() throws Exception {
        // The sedectile holding the spawn tile.
        SedectileId id = spawnTile.getSedectileId();
        Sedectile s = wm.getSedectileManager().getSedectile(id);
        assertTrue(s.isComplete());
        assertEquals(1, s.getSedectileData().getGenerationLevel());
        Vec3i so = id.getWorld(null);
        // Sedectile elevation is sampled every 128 blocks: entry (5, 7) is the ground at origin +
        // (640, 896).
        assertEquals(wm.getElevation(so.x + 5 * 128, so.z + 7 * 128), s.getSedectileData().getElevation(5, 7));
        // Each generation step must have reached state 1.
        for( Class<?> step : new Class<?>[] { CaveNetworkGenerator.class, RegionGenerator.class,
                                              SeaCostGenerator.class, TestPoiGenerator.class } ) {
            assertEquals(1, s.getGenerationState(step, 0), step.getSimpleName());
        }
        assertNotNull(wm.getSedectileManager().getFeatures().getFeature(
                FeatureId.create(RegionGenerator.RegionMap.class, id.getId()), RegionGenerator.RegionMap.class));
        assertNotNull(wm.getSedectileManager().getFeatures().getFeature(
                FeatureId.create(SeaCostGenerator.SeaCost.class, id.getId()), SeaCostGenerator.SeaCost.class));

        // Each POI on disk is a map marker of the world; only the workspace's 5 x 5 sedectiles are written
        List<String> files;
        // Collects only file names, from everything under tile.db.
        try( Stream<Path> walk = Files.walk(info.getFile("tile.db").toPath()) ) {
            files = walk.map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
        // The 5 x 5 sedectiles centred on the spawn's, 16384 blocks apart.
        Set<Long> workspace = new HashSet<>();
        for( int i = -2; i <= 2; i++ ) {
            for( int k = -2; k <= 2; k++ ) {
                workspace.add(SedectileId.fromWorld(so.add(i * 16384, 0, k * 16384)).getId());
            }
        }
        int pois = 0;
        for( String f : files ) {
            if( f.endsWith(".PointOfInterest") ) {
                pois++;
                // The first 8 characters of a POI file name are the entity id in hex: "0000001f"
                // is entity 31.
                MapMarker m = ed.getComponent(new EntityId(Long.parseLong(f.substring(0, 8), 16)), MapMarker.class);
                assertNotNull(m, f);
                // The spawn claim's own marker has no parent
                assertEquals(m.getType(ed).equals("spawn") ? null : wm.getWorldEntity(), m.getParent(), f);
            } else if( f.endsWith(".sedectile") ) {
                // The part before the first dot is the decimal sedectile id.
                assertTrue(workspace.contains(Long.valueOf(f.substring(0, f.indexOf('.')))), f);
            }
        }
        assertTrue(pois > 10, "pois:" + pois);
    }

    @Test
    @Order(4)
    public void poiBuildingsBecomeInsertsWithStructureAndLimitEntities() {
        List<BlockInsert> inserts = tile(spawnTile).get(InsertLayer.class).getInserts();
        assertFalse(inserts.isEmpty());
        // Each insert's objectId is a Structure entity whose components mirror the insert.
        for( BlockInsert b : inserts ) {
            EntityId s = new EntityId(b.objectId);
            assertEquals("Structure", ed.getComponent(s, ObjectTypeInfo.class).getTypeName(ed));
            StructureInfo info = ed.getComponent(s, StructureInfo.class);
            assertEquals(spawnTile, info.getTileId());
            assertEquals(b.blockDataId, info.getBlockDataId());
            assertEquals(b.xSize, ed.getComponent(s, TriggerInfo.class).getXSize());
            assertEquals(b.world, ed.getComponent(s, SpawnPosition.class).getLocation().floor());
        }
        // PoiLimits entities that have a type, a trigger and an owner.
        Set<EntityId> limits = ed.findEntities(ObjectTypeInfo.typeFilter("PoiLimits", ed), ObjectTypeInfo.class,
                                               TriggerInfo.class, OwnedBy.class);
        assertFalse(limits.isEmpty());
        for( EntityId limit : limits ) {
            // The owner is the POI itself, which must carry a trigger and a map marker.
            EntityId poi = ed.getComponent(limit, OwnedBy.class).getOwner();
            assertNotNull(ed.getComponent(poi, TriggerInfo.class));
            assertNotNull(ed.getComponent(poi, MapMarker.class));
        }
    }

    @Test
    @Order(5)
    public void riverPondAndRoadFilesShapeTheTerrain() {
        // Water from the bed up to the level: depth 3 at the river's middle, 4 at the pond's
        int[][] water = { { spots[0][0], spots[0][1], spots[0][2] - 3, spots[0][2] },
                          { spots[1][0], spots[1][1], spots[1][2] - 4, spots[1][2] } };
        // Each row holds x, z, the bed's y and the water level's y.
        for( int[] w : water ) {
            int x = w[0], z = w[1];
            // The bed rests on terrain, one below the lowest water cell.
            assertTrue(kind(x, w[2] - 1, z).startsWith("Terrain:"));
            for( int y = w[2]; y < w[3]; y++ ) {
                // Water cells hold no block, only WATER fluid.
                assertEquals(0, cell(x, y, z));
                assertEquals(TerrainElevationGenerator.WATER, fluid(x, y, z));
            }
            assertEquals(0, fluid(x, w[3], z));
        }
        // The road is built up to two above the ground, its top dirt
        int[] d = spots[2];
        // The road file's y of ground + 2 makes ground + 1 the top road cell.
        assertEquals("Terrain:" + block("dirt"), kind(d[0], d[2] + 1, d[1]));
        assertEquals(0, cell(d[0], d[2] + 2, d[1]));
    }

    @Test
    @Order(6)
    public void regenerateColumnRebuildsItFromTheTiles() {
        // A column at tile-local (864, 160), clear of the three spots; y is its top ground cell.
        int x = origin.x + 864, z = origin.z + 160, y = wm.getElevation(x, z) - 1;
        int ground = cell(x, y, z);
        assertNotEquals(0, ground);
        // Clears the cell in the world alone; regenerateColumn must restore the same value from
        // the tiles.
        wm.getWorld().setWorldCell(new Vec3d(x, y, z), 0);
        assertEquals(0, cell(x, y, z));
        wm.regenerateColumn(ColumnId.fromWorld(new Vec3i(x, y, z)));
        assertEquals(ground, cell(x, y, z));
    }

    @Test
    @Order(7)
    public void reloadKeepsTheEntitiesAndReplacesTheClaimMarkers() throws Exception {
        // Taken before closing, for comparison after the reload.
        EntityId world = wm.getWorldEntity();
        EntityId claim = wm.findWorldItems(ContainedIn.class, ClaimArea.class).iterator().next();
        Set<EntityId> before = claimMarkers(claim);
        BlockInsert insert = tile(spawnTile).get(InsertLayer.class).getInserts().get(0);
        EntityId structure = new EntityId(insert.objectId);

        // Closing the world shuts down the entities database that it opened
        wm.close();
        // A leftover lock file would mean the entity database was still open.
        assertFalse(new File(info.getFile("entities"), "entity_db.lck").exists());
        // The static wm and ed are replaced, so later reads go to the reloaded world.
        wm = WorldManager.loadWorld(WorldLibrary.load(dir.resolve("w").toFile()));
        ed = wm.getEntityData();

        assertEquals(world, wm.getWorldEntity());
        assertEquals(SEED, ed.getComponent(world, WorldSeed.class).getSeed());
        assertEquals(Set.of(claim), wm.findWorldItems(ContainedIn.class, ClaimArea.class));
        assertEquals(insert.blockDataId, ed.getComponent(structure, StructureInfo.class).getBlockDataId());

        // Five markers: the claim itself and four corners.
        Set<EntityId> after = claimMarkers(claim);
        assertEquals(5, after.size());
        assertTrue(after.contains(claim));
        // Apart from the claim, no marker from before survives; the corners are new entities.
        after.retainAll(before);
        assertEquals(Set.of(claim), after);
        for( EntityId old : before ) {
            // The claim keeps its Name, while each old corner has none.
            assertEquals(old.equals(claim), ed.getComponent(old, Name.class) != null);
        }
    }
}
