package zenratia.world.cave;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.morph.Morphology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import zenratia.GameConstants;
import zenratia.es.MapMarker;
import zenratia.world.WorldFractal;
import zenratia.world.tile.Feature;
import zenratia.world.tile.FeatureId;
import zenratia.world.tile.Sedectile;
import zenratia.world.tile.Workspace;
import zenratia.world.tile.WorkspaceFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lays out the cave network of the center sedectile: a few caves, each entered through a sloping
 * tunnel from a dry surface spot and wandering on through tunnels, chambers and fissures that
 * keep a few blocks of ground above them. The network is added as one CaveNetwork feature with
 * the sedectile's id, and every cave entrance gets a "cave" map marker owned by the world.
 * Caves stay well inside their sedectile, so only its own tiles are affected.
 */
public class CaveNetworkGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(CaveNetworkGenerator.class);

    private static final int CAVES = 6;
    private static final int SEDECTILE_SIZE = 16 * 1024;
    private static final int MARGIN = 1024;
    private static final int TILE_SIZE = 1024;
    private static final int WATER_LEVEL = 128;

    // Ground kept above any carved cell, and the lowest carved height
    private static final int MIN_COVER = 4;
    private static final int MIN_Y = 8;

    private WorldFractal worldFractal;
    private EntityId worldEntity;
    private long seed;
    private EntityData ed;

    public CaveNetworkGenerator( WorldFractal worldFractal, EntityId worldEntity, long seed, EntityData ed ) {
        this.worldFractal = worldFractal;
        this.worldEntity = worldEntity;
        this.seed = seed;
        this.ed = ed;
    }

    @Override
    public void accept( Workspace workspace ) {
        Sedectile sedectile = workspace.getSedectile(0, 0);
        // A state above 0 means the caves were already made. Running again would create a second
        // set of marker entities.
        if( sedectile.getGenerationState(CaveNetworkGenerator.class, 0) > 0 ) {
            return;
        }
        SedectileId id = sedectile.getSedectileId();
        Vec3i origin = id.getWorld(null);
        // The random generator is seeded from the world seed and sedectile id, so a sedectile
        // always gets the same layout. Changing the number or order of rand calls below changes
        // every layout.
        Random rand = new Random(seed * 31 + id.getId());

        CaveNetwork network = new CaveNetwork(FeatureId.create(CaveNetwork.class, id.getId()));
        int caves = 0;
        for( int i = 0; i < CAVES; i++ ) {
            // The range is 1024..15359 blocks into the sedectile, at least MARGIN from each edge.
            int x = origin.x + MARGIN + rand.nextInt(SEDECTILE_SIZE - MARGIN * 2);
            int z = origin.z + MARGIN + rand.nextInt(SEDECTILE_SIZE - MARGIN * 2);
            int surface = getElevation(x, z);
            if( surface < WATER_LEVEL + 2 ) {
                // Entrances only on dry land
                continue;
            }
            // Centred on the block, at the surface height.
            Vec3d entrance = new Vec3d(x + 0.5, surface, z + 0.5);
            if( addCave(network, entrance, rand) ) {
                // The components get their own copy of the entrance position
                Vec3d pos = new Vec3d(entrance.x, entrance.y, entrance.z);
                EntityId marker = ed.createEntity();
                ed.setComponents(marker, new Name("cave:" + marker.getId()),
                                 new SpawnPosition(GameConstants.PHYSICS_GRID, pos),
                                 MapMarker.create(worldEntity, "cave", 16, pos, ed));
                caves++;
            }
        }
        workspace.addFeature(network);
        // The state is set only after the feature is added, so a throw before this point leaves
        // the sedectile to be generated again.
        sedectile.setGenerationState(CaveNetworkGenerator.class, 1);
        log.info("Generated " + caves + " caves with " + network.elements.size() + " parts for:" + id);
    }

    private int getElevation( double x, double z ) {
        return (int)Math.floor(worldFractal.getElevation((int)Math.floor(x), (int)Math.floor(z)));
    }

    /**
     * The highest a carved cell may reach along the level line between two points: the lowest
     * surface sampled every 4 blocks, less the cover.
     */
    private double getCeiling( Vec3d from, Vec3d to ) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // There is always at least one step. Points 10 blocks apart give ceil(2.5) = 3 steps and 4
        // samples, and from equal to to samples one spot twice.
        int steps = Math.max(1, (int)Math.ceil(Math.sqrt(dx * dx + dz * dz) / 4));
        int lowest = Integer.MAX_VALUE;
        for( int i = 0; i <= steps; i++ ) {
            double t = (double)i / steps;
            lowest = Math.min(lowest, getElevation(from.x + dx * t, from.z + dz * t));
        }
        return lowest - MIN_COVER;
    }

    private static Vec3d step( Vec3d from, double angle, double distance, double dy ) {
        return new Vec3d(from.x + Math.cos(angle) * distance, from.y + dy, from.z + Math.sin(angle) * distance);
    }

    /**
     * Adds the parts of one cave, returning false when there was no room for its first chamber.
     */
    private boolean addCave( CaveNetwork network, Vec3d entrance, Random rand ) {
        double angle = rand.nextDouble() * Math.PI * 2;

        // The entrance tunnel slopes down to the first chamber
        double chamberRadius = 4 + rand.nextInt(3);
        // The tunnel runs 16..24 blocks out and drops 16..24 blocks.
        Vec3d node = step(entrance, angle, 16 + rand.nextInt(9), -(16 + rand.nextInt(9)));
        // Only ever lowered, so the chamber top stays MIN_COVER below the surface at that spot.
        node.y = Math.min(node.y, getCeiling(node, node) - chamberRadius);
        // The chamber bottom must not go below MIN_Y.
        if( node.y < MIN_Y + chamberRadius ) {
            return false;
        }
        network.add(new LineInfluencer(entrance, node, 2));
        network.add(new PointInfluencer(node, chamberRadius));

        // 4 to 8 further segments.
        int steps = 4 + rand.nextInt(5);
        for( int i = 0; i < steps; i++ ) {
            // The direction turns by up to 45 degrees either way each segment.
            angle += (rand.nextDouble() - 0.5) * Math.PI * 0.5;
            double radius = 1.5 + rand.nextDouble() * 1.5;
            // Each segment runs 16..32 blocks on, rising up to 4 or sinking up to 8 blocks.
            Vec3d next = step(node, angle, 16 + rand.nextInt(17), rand.nextInt(13) - 8);
            double ceiling = getCeiling(node, next) - radius;
            next.y = Math.min(next.y, ceiling);
            // A cave that stops early here still returns true, because its first chamber was
            // placed.
            if( node.y > ceiling || next.y < MIN_Y + radius ) {
                // The ground dips too low on the way, or there is no room left below
                break;
            }
            network.add(new LineInfluencer(node, next, radius));

            if( rand.nextDouble() < 0.4 ) {
                // The chamber radius is 3..7, cut down to the room between the node and the
                // ceiling there.
                double r = Math.min(3 + rand.nextDouble() * 4, getCeiling(next, next) - next.y);
                if( r >= 2 && next.y - r >= MIN_Y ) {
                    network.add(new PointInfluencer(next, r));
                }
            }
            if( rand.nextDouble() < 0.2 ) {
                // A fissure running off to one side from the tunnel floor
                double side = angle + (rand.nextBoolean() ? 1 : -1) * Math.PI * 0.5;
                Vec3d start = new Vec3d(next.x, next.y - 1, next.z);
                Vec3d end = step(start, side, 8 + rand.nextInt(9), 0);
                // The fissure height is 6..12, cut to the ceiling along its line. It starts 1
                // block below the tunnel centre.
                double height = Math.min(6 + rand.nextInt(7), getCeiling(start, end) - start.y);
                if( height >= 3 ) {
                    network.add(new WallInfluencer(start, end, 1.5, height));
                }
            }
            node = next;
        }
        return true;
    }

    /**
     * The caves of one sedectile, as the morphology parts that carve them, and the tiles that
     * those parts touch.
     */
    public static class CaveNetwork implements Feature<CaveNetwork> {

        private static final long serialVersionUID = 42;

        FeatureId<CaveNetwork> featureId;
        List<Morphology> elements = new ArrayList<>();
        Set<TileId> tiles = new HashSet<>();

        public CaveNetwork( FeatureId<CaveNetwork> featureId ) {
            this.featureId = featureId;
        }

        void add( Morphology element ) {
            elements.add(element);
            Vec3i min = element.getMin();
            Vec3i max = element.getMax();
            // max is treated as exclusive. A min.x of 1000 and a max.x of 1030 give tiles 0 and 1;
            // floorDiv keeps negative coordinates correct. Only x and z decide the tile, at y 0.
            for( int x = Math.floorDiv(min.x, TILE_SIZE); x <= Math.floorDiv(max.x - 1, TILE_SIZE); x++ ) {
                for( int z = Math.floorDiv(min.z, TILE_SIZE); z <= Math.floorDiv(max.z - 1, TILE_SIZE); z++ ) {
                    tiles.add(TileId.fromWorld(new Vec3i(x * TILE_SIZE, 0, z * TILE_SIZE)));
                }
            }
        }

        @Override
        public FeatureId<CaveNetwork> getFeatureId() {
            return featureId;
        }

        @Override
        public Collection<TileId> getAffectedTiles() {
            // The live set is returned, so later add calls show up in it.
            return tiles;
        }
    }
}
