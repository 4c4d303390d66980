/*
 * Places points of interest (POIs) for the sedectiles around a workspace's centre and records
 * per-cell terrain statistics for each one. accept visits the 3x3 sedectiles around the workspace
 * origin, skips any already marked done, and calls generatePois. generatePois stitches a sedectile
 * and its eight neighbours into one elevation grid and averages a 5x5 kernel per cell into a
 * TerrainInfo feature. It then scores each land cell as a Candidate and draws POIs with a Random
 * seeded from the world seed plus the sedectile id. Each placed PoiType lowers nearby scores
 * through apply, lays out its InsertInfo children, and gets a map-marker entity that is found or
 * created in the EntityData. The spawn tower is built once in the constructor and added to
 * whichever centre sedectile it intersects.
 */
package zenratia.world.tile;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import zenratia.GameConstants;
import zenratia.es.MapMarker;
import zenratia.world.WorldFractal;
import zenratia.world.town.InsertInfo;
import zenratia.world.town.PointOfInterest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPoiGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(TestPoiGenerator.class);

    /**
     * Added to each centre sedectile's id to seed the placement Random, so the same world seed and
     * sedectile always replay the same rolls and give the same POIs.
     */
    private long worldSeed;
    private WorldFractal worldFractal;
    /**
     * Passed as the owner to every MapMarker this class creates.
     */
    private EntityId worldEntity;
    private EntityData ed;
    /**
     * Built once from the spawn entity's position and offered to every sedectile in generatePois,
     * but only added to those it intersects.
     */
    private final PointOfInterest spawnTower;

    /**
     * The fields are assigned before createSpawnTower because that method reads worldFractal. The
     * spawn entity must already carry a SpawnPosition, or construction fails with
     * IllegalArgumentException.
     */
    public TestPoiGenerator( long worldSeed, EntityId spawnEntity, WorldFractal worldFractal, EntityId worldEntity, EntityData ed ) {
        this.worldSeed = worldSeed;
        this.worldFractal = worldFractal;
        this.worldEntity = worldEntity;
        this.ed = ed;

        SpawnPosition pos = ed.getComponent(spawnEntity, SpawnPosition.class);
        if( pos == null ) {
            throw new IllegalArgumentException( "No spawn position for spawn entity:" + spawnEntity );
        }
        spawnTower = createSpawnTower(spawnEntity.getId(), pos);
    }

    /**
     * Samples every column in the half-open box [min.x, max.x) by [min.z, max.z) and returns the
     * mean of the truncated elevations. As a side effect it widens min.y down to the lowest sample
     * and max.y up to the highest, and callers read those for their water and slope tests. Because
     * the widening starts from the y values the caller passed in, those values take part in the
     * range. A 9x9 box gives 81 samples. An empty box gives 0/0, which is NaN.
     */
    public static final double findAverageElevation( Vec3i min, Vec3i max, WorldFractal fractal ) {
        double total = 0;
        int samples = 0;
        for( int x = min.x; x < max.x; x++ ) {
            for( int z = min.z; z < max.z; z++ ) {
                int y = (int)fractal.getElevation(x, z);
                total += y;
                samples++;
                min.y = Math.min(min.y, y);
                max.y = Math.max(max.y, y);
            }
        }
        return total / samples;
    }

    /**
     * Uses a 9x9 footprint that starts 4 columns below the floored spawn location, with its base y
     * set to the rounded mean ground height. The size is max minus min: 9 in x and z, and in y the
     * highest sampled height (or the spawn y, if that is higher) minus that base. The spawn
     * entity's id becomes the POI id.
     */
    protected PointOfInterest createSpawnTower( long id, SpawnPosition pos ) {
        // Just create a neat little tower
        Vec3i min = pos.getLocation().floor().subtractLocal(4, 0, 4);
        Vec3i max = min.add(9, 0, 9);
        double y = findAverageElevation(min, max, worldFractal);
        min.y = (int)Math.round(y);
        InsertInfo child = new InsertInfo("spawn", min, max.subtract(min), 0);
        return new PointOfInterest(id, "spawn", child);
    }

    @Override
    public void accept(Workspace workspace) {
        Vec3i workspaceOrigin = workspace.getOrigin(null);

        log.info("TestPoiGenerator resolving POIs for workspace:" + workspace + " origin:" + workspaceOrigin);

        String name = String.format("POI generation: %d, %d", workspaceOrigin.x, workspaceOrigin.z);
        ProgressTracker progress = ProgressTrackers.openTracker(name);
        try {

            // With radius 1 this covers 3x3 = 9 sedectiles, which sets the progress maximum.
            // Because generatePois also reads each one's neighbours, the workspace is read out to
            // two sedectiles from its origin.
            int radius = 1;

            int max = (radius * 2 + 1) * (radius * 2 + 1);
            progress.setMax(max);

            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    // The try/finally advances progress for skipped and failing sedectiles as
                    // well. The state is set to 1 only after generatePois returns, so if it
                    // throws, the sedectile stays at its default of 0 and is tried again on the
                    // next call.
                    try {
                        Sedectile sedectile = workspace.getSedectile(x, z);
                        int state = sedectile.getGenerationState(TestPoiGenerator.class, 0);
                        if( state > 0 ) {
                            log.info("Already calculated POIs for center of:" + workspace);
                            continue;
                        }

                        generatePois(workspaceOrigin, workspace, x, z, progress);

                        sedectile.setGenerationState(TestPoiGenerator.class, 1);
                    } finally {
                        progress.increment();
                    }
                }
            }
        } finally {
            // Closed in a finally so the tracker is released even when generation throws.
            progress.close(true);
        }
    }

    /**
     * Looks for an existing marker of the given type at exactly this position. A MapMarker tileId
     * filter and a typeId filter are ANDed, and the matching entities are fetched with
     * SpawnPosition and Name. The first entity whose floored spawn location equals pos is
     * returned, and null if none matches. The set is released in the finally, so it is freed even
     * when the loop returns early.
     */
    protected Entity findEntity( String type, Vec3i pos ) {
        TileId tileId = TileId.fromWorld(pos);
        @SuppressWarnings("unchecked")
        ComponentFilter<MapMarker> tileFilter = Filters.fieldEquals(MapMarker.class, "tileId", tileId.getId());
        int typeId = ed.getStrings().getStringId(type, true);
        @SuppressWarnings("unchecked")
        ComponentFilter<MapMarker> typeFilter = Filters.fieldEquals(MapMarker.class, "typeId", typeId);
        ComponentFilter<MapMarker> filter
                = Filters.and(MapMarker.class,
                              new ComponentFilter[]{tileFilter, typeFilter});
        @SuppressWarnings("unchecked")
        EntitySet entities = ed.getEntities(filter, new Class[]{MapMarker.class,
                                                                SpawnPosition.class,
                                                                Name.class});
        // applyChanges fills the set, which must happen before it is iterated.
        entities.applyChanges();
        try {
            for( Entity e : entities ) {
                SpawnPosition spawn = e.get(SpawnPosition.class);
                if( spawn.getLocation().floor().equals(pos) ) {
                    return e;
                }
            }
            return null;
        } finally {
            entities.release();
        }
    }

    protected void generatePois( Vec3i workspaceOrigin, Workspace workspace, int xSedectile, int zSedectile,
                                 ProgressTracker tracker ) {

        // size is the number of cells per sedectile side, and spread is the number of world units
        // between neighbouring cells.
        int size = 128;
        int spread = 128;
        int radius = 1;

        // 3 * 128 = 384 cells per side. The centre sedectile occupies indices 128 to 255 on each
        // axis, and the neighbours fill the border.
        int workspaceSize = (radius * 2 + 1) * size;
        int[][] elevation = new int[workspaceSize][workspaceSize];
        int[][] metaData = new int[workspaceSize][workspaceSize];
        for( int xs = -radius; xs <= radius; xs++ ) {
            for( int zs = -radius; zs <= radius; zs++ ) {
                Sedectile sedectile = workspace.getSedectile(xSedectile + xs, zSedectile + zs);
                SedectileId sedectileId = sedectile.getSedectileId();

                SedectileData data = sedectile.getSedectileData();

                // For example, xs = -1 puts a neighbour at x offset 0, xs = 0 at 128, and xs = 1
                // at 256.
                int xBase = (radius + xs) * 128;
                int zBase = (radius + zs) * 128;

                for( int x = 0; x < size; x++ ) {
                    for( int z = 0; z < size; z++ ) {
                        elevation[xBase + x][zBase + z] = data.getElevation(x, z);
                        metaData[xBase + x][zBase + z] = data.getMetaData(x, z);
                    }
                }
            }
        }

        int shallowSea = 124;
        int flatThreshold = 2;
        int stoneThreshold = 40;
        int cliffThreshold = 80;
        int seaThreshold = 256;
        int farmThreshold = 3;

        // The kernel is 5x5, so kernelSize ends as 25, and every average below divides by it.
        int kernelRadius = 2;
        int kernelSize = (kernelRadius * 2 + 1);
        kernelSize *= kernelSize;

        double[][] roughness = new double[size][size];
        double[][] averageElevation = new double[size][size];
        int[][] minElevation = new int[size][size];
        int[][] maxElevation = new int[size][size];
        double temperature[][] = new double[size][size];
        double precipitation[][] = new double[size][size];
        double climate[][] = new double[size][size];
        Sedectile center = workspace.getSedectile(xSedectile, zSedectile);

        SedectileData centerData = center.getSedectileData();

        // World position of the centre sedectile's first cell; candidate cells map to world space
        // as origin plus cell times spread.
        Vec3i origin = center.getSedectileId().getWorld(null);
        // The centre starts at offset 128, so kernel reads span indices 126 to 257. These always
        // stay inside the 384-wide mosaic, which is why the neighbours are stitched in first.
        int base = radius * size;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                // Need to look at the adjacent tiles
                double r = 0;
                double e = 0;
                double t = 0;
                double p = 0;
                double c = 0;
                // min starts at Integer.MAX_VALUE and max at -1, so the first sample always
                // replaces both.
                int min = Integer.MAX_VALUE;
                int max = -1;
                int centerElevation = elevation[base + x][base + z];
                int samples = 0;
                for( int i = -kernelRadius; i <= kernelRadius; i++ ) {
                    for( int j = -kernelRadius; j <= kernelRadius; j++ ) {
                        // Roughness is the mean absolute difference from the centre cell over all
                        // 25 samples, with the centre itself adding 0. For example, a centre of
                        // 130 with all 24 neighbours at 120 gives r = 240 and a roughness of 9.6.
                        int ke = elevation[base + x + i][base + z + j];

                        min = Math.min(min, ke);
                        max = Math.max(max, ke);
                        e += ke;
                        r += Math.abs(centerElevation - ke);

                        int km = metaData[base + x + i][base + z + j];
                        // Temperature and precipitation are decoded from each neighbour's
                        // metadata, but always through the centre sedectile's data object.
                        double tLocal = centerData.getTemperature(km);
                        t += tLocal;
                        double precip = centerData.getPrecipitation(km);
                        p += precip;

                        // Climate is sampled at the kernel cell's world position, cells being
                        // spread apart.
                        double cLocal = worldFractal.getClimate(origin.x + (x + i) * spread, ke,
                                                                origin.z + (z + j) * spread, tLocal, precip);
                        c += cLocal;

                        samples++;
                    }
                }

                // Each average divides by kernelSize, which equals the 25 samples taken per cell.
                roughness[x][z] = r / kernelSize;
                averageElevation[x][z] = e / kernelSize;
                temperature[x][z] = t / kernelSize;
                precipitation[x][z] = p / kernelSize;
                climate[x][z] = c / kernelSize;
                minElevation[x][z] = min;
                maxElevation[x][z] = max;
            }
        }

        // Keyed by the centre sedectile's id, so each sedectile gets exactly one TerrainInfo
        // feature.
        @SuppressWarnings("unchecked")
        FeatureId<TerrainInfo> featureId = FeatureId.create(TerrainInfo.class, center.getSedectileId().getId());
        TerrainInfo info = new TerrainInfo(featureId, roughness, averageElevation, minElevation, maxElevation,
                                           temperature, precipitation, climate);
        workspace.addFeature(info);

        if( spawnTower.intersects(center.getSedectileId()) ) {
            log.info("Adding spawn tower at:" + spawnTower.getLocation());
            workspace.addFeature(spawnTower);
        }

        // Produces one Candidate per land cell, and null for cells below sea level.
        Candidate[][] candidates = createCandidates(origin, centerData, info);

        // The candidates are interim calculations but are kept with the
        // terrain info
        info.candidates = candidates;

        // Every random draw below, including those made inside createChildren, comes from this one
        // sequence. Adding, removing or reordering any call changes all later placements for the
        // sedectile.
        Random rand = new Random(worldSeed + center.getSedectileId().getId());
        // Holds cell coordinates, with x in x and z in z; y is unused.
        List<Vec3i> pending = new ArrayList<>();
        for( int i = 0; i < size; i++ ) {
            for( int j = 0; j < size; j++ ) {
                Candidate candidate = candidates[i][j];
                if( candidate != null ) {
                    pending.add(new Vec3i(i, 0, j));
                }
            }
        }

        List<PoiType> pois = new ArrayList<>();

        if( log.isTraceEnabled() ) {
            log.trace("Pending:" + pending.size());
        }

        SedectileData data = centerData;

        int counter = 50;

        // Farm and cliff scores count at half weight against towns. For example, town 0.4 against
        // farm 0.9 gives 0.4 against 0.45, so the farm wins.
        double settlementWeight = 1.0;
        double farmWeight = 0.5;
        double cliffWeight = .5;
        double ruinsWeight = 0.5;

        while( !pending.isEmpty() ) {
            // Removing at a random index makes the visiting order random but repeatable for the
            // seed.
            Vec3i cell = pending.remove(rand.nextInt(pending.size()));
            Candidate candidate = candidates[cell.x][cell.z];
            if( candidate == null ) {
                continue;
            }
            // Each pass rolls only for the largest weighted factor and then zeroes that factor
            // whether or not the roll succeeds. A cell therefore gets at most three passes and
            // ends with a POI or with all factors at zero. Ties go to town, then farm, then cliff,
            // in branch order.
            while( candidate != null ) {
                double townFactor = candidate.town * settlementWeight;
                double farmFactor = candidate.farm * farmWeight;
                double cliffFactor = candidate.cliff * cliffWeight;

                double max = Math.max(townFactor, farmFactor);
                max = Math.max(max, cliffFactor);
                if( max == 0 ) {
                    break;
                }

                // The chance of success equals the factor itself; a townFactor of 0.3 succeeds
                // when the roll is below 0.3, a 30% chance. A successful roll picks a size from 1
                // to 3.
                PoiType poi = null;
                if( max == townFactor ) {
                    double roll = rand.nextDouble();
                    if( roll < townFactor ) {
                        int poiSize = rand.nextInt(3) + 1;
                        poi = new SettlementType(cell, poiSize);
                    }
                    candidate.town = 0;
                } else if( max == farmFactor ) {
                    double roll = rand.nextDouble();
                    if( roll < farmFactor ) {
                        int poiSize = rand.nextInt(3) + 1;
                        poi = new FarmType(cell, poiSize);
                    }
                    candidate.farm = 0;
                } else if( max == cliffFactor ) {
                    double roll = rand.nextDouble();
                    if( roll < cliffFactor ) {
                        int poiSize = rand.nextInt(3) + 1;
                        poi = new CliffRuinsType(cell, poiSize);
                    }
                    candidate.cliff = 0;
                } else {
                    // This is reached only when a factor is NaN, because NaN fails every equality
                    // test above.
                    throw new IllegalStateException("Factor mismatch for candidate:" + candidate);
                }
                // apply reshapes the scores of surrounding cells before later cells are drawn, and
                // that is what spaces POIs apart. The cell is nulled so that the isolated pass
                // skips it.
                if( poi != null ) {
                    poi.apply(candidates);
                    pois.add(poi);

                    // Remove the candidate
                    candidates[cell.x][cell.z] = null;
                    break;
                }
            }
        }

        // Gather up isolation candidates from any remaining candidates that
        // don't already have an assigned POI, dampening isolation as the
        // elevation rises above the water level.
        for( int i = 0; i < size; i++ ) {
            // By this point the first loop has emptied pending, so this pass refills it with
            // isolated candidates only.
            for( int j = 0; j < size; j++ ) {
                Candidate candidate = candidates[i][j];
                if( candidate == null ) {
                    continue;
                }

                if( candidate.elevation < WorldFractal.SEA_LEVEL ) {
                    continue;
                }

                // Goes from 1 down to 0 as elevation rises above the water level
                double dampen = 1.0 - ((candidate.elevation - WorldFractal.SEA_LEVEL) / 512.0);
                // Example: at an elevation of SEA_LEVEL + 128, dampen is 0.75. At SEA_LEVEL + 512
                // it reaches 0, and above that it turns negative, which keeps the cell under the
                // threshold below.
                candidate.isolated *= dampen;

                if( candidate == null ) {
                    continue;
                }
                // The threshold is applied to the weighted value, so isolated must exceed 0.0002.
                if( candidate.isolated * ruinsWeight > 0.0001 ) {
                    // This is good enough for adding to the isolation
                    // candidates processing
                    pending.add(new Vec3i(i, 0, j));
                }
            }
        }

        if( log.isTraceEnabled() ) {
            log.trace("Isolated candidates:" + pending.size());
        }

        // Each cell gets one roll. A ruin placed earlier can lower the isolated score of cells
        // still waiting in pending.
        while( !pending.isEmpty() ) {
            Vec3i cell = pending.remove(rand.nextInt(pending.size()));
            Candidate candidate = candidates[cell.x][cell.z];
            if( candidate == null ) {
                continue;
            }

            double roll = rand.nextDouble();
            // The chance is isolated times 0.5, so at most 50%. The roll is passed along because
            // it also selects the rare Spirit Henge name.
            if( roll < candidate.isolated * ruinsWeight ) {
                int poiSize = rand.nextInt(3) + 1;
                PoiType poi = new IsolatedRuinsType(cell, poiSize, roll);
                poi.apply(candidates);
                pois.add(poi);

                // Remove the candidate
                candidates[cell.x][cell.z] = null;
            }
        }

        for( PoiType poi : pois ) {
            Vec3i cell = poi.loc;

            // Calculate the exact location top center
            int y = data.getElevation(cell.x, cell.z);
            Vec3i v = origin.add(cell.x * spread, y, cell.z * spread);
            ColumnId colId = ColumnId.fromWorld(v);

            int worldRadius = poi.worldRadius;

            String type = poi.name;

            // Children use the same seeded RNG after all the placement rolls, so their layout is
            // also repeatable for a given sedectile. They are laid out first, on a copy since some
            // types move the centre they get, so that a POI with no room for any child is dropped
            // before it gets a marker (its empty range would index it into far-off sedectiles).
            InsertInfo[] children = poi.createChildren(new Vec3i(v), worldFractal, rand);
            if( children.length == 0 ) {
                continue;
            }

            // Reusing a marker of the same type at the same position means a repeated generation
            // does not create duplicate markers.
            Entity entity = findEntity(type, v);

            EntityId markerId = null;
            if( entity == null ) {
                // A new marker gets a Name of the form "type:id", a SpawnPosition on the physics
                // grid, and a MapMarker that uses the POI's worldRadius.
                markerId = ed.createEntity();

                ed.setComponents(markerId, new Name(type + ":" + markerId.getId()),
                                 new SpawnPosition(GameConstants.PHYSICS_GRID, v.toVec3d()),
                                 MapMarker.create(worldEntity, type, worldRadius, v.toVec3d(), ed));
            } else {
                markerId = entity.getId();
            }

            if( log.isTraceEnabled() ) {
                log.trace("Adding test POI:" + type + " at:" + v + "  num children:" + children.length);
            }
            // The POI's id is the marker entity's id, which ties the inserts to their map marker.
            workspace.addFeature(new PointOfInterest(markerId.getId(), type, children));
        }
    }

    /**
     * Reads size and spread from the data. Cells below SEA_LEVEL stay null, and all other cells
     * are scored from the TerrainInfo averages.
     */
    protected Candidate[][] createCandidates( Vec3i origin, SedectileData data, TerrainInfo info ) {
        int size = data.getSize();
        int spread = data.getSpread();
        Candidate[][] candidates = new Candidate[size][size];

        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                int y = data.getElevation(x, z);
                if( y < WorldFractal.SEA_LEVEL ) {
                    continue;
                }

                origin.add(x * spread, y - 128, z * spread).toVec3d();
                double rough = info.roughness[x][z];
                double ae = info.averageElevation[x][z];
                int min = info.minElevation[x][z];
                int max = info.maxElevation[x][z];
                double temperature = info.temperature[x][z];
                double precipitation = info.precipitation[x][z];
                double climate = info.climate[x][z];

                int wetness = (int)Math.round(precipitation * 3);
                int foliage = (int)Math.round(climate * 3);

                Candidate candidate = new Candidate();
                candidate.elevation = y;
                candidates[x][z] = candidate;

                // settlementFactor peaks at a mid-range climate. Climate 0.5 gives a distance of 0
                // and a factor of 1. Climate 0.75 gives 0.5, and a smoothstep of 0.5 * 0.5 * 2 =
                // 0.5, so the factor is 0.5. Climate 0 or 1 gives a factor of 0.
                double settlementFactor = Math.abs(climate - 0.5) * 2;
                // Inverted smoothstep of the interpolated value
                settlementFactor = 1 - settlementFactor * settlementFactor * (3 - 2 * settlementFactor);

                // Together with the flatness bonus below, this caps town at settlementFactor: half
                // from lying near water and half from being flat.
                if( min < WorldFractal.SEA_LEVEL && rough < 20 ) {
                    // Some of the surrounding columns are below water level
                    // so we are close to the water.
                    // We'll add a slight bias to towns near water
                    candidate.town += settlementFactor * .5;
                }

                // A roughness under 5 sets farm to the full settlementFactor. Such a cell is also
                // under 15, so it also earns the town half-bonus.
                double flatThreshold = 5;
                double flatThreshold2 = 15;
                if( rough < flatThreshold ) {
                    candidate.farm = settlementFactor;
                }
                if( rough < flatThreshold2 ) {
                    candidate.town += settlementFactor * .5;
                }
                // The midpoint of the kernel's height range; only cells above it count as cliff
                // tops.
                double yThreshold = min + (max - min) * 0.5;

                double roughThreshold = 40;

                // Example: roughness 100, with min 100, max 200 and y 180. yThreshold is 150,
                // cliffness is 60 + 30 = 90, and cliff is 90 / 200 = 0.45.
                if( rough > roughThreshold && y > yThreshold ) {
                    double cliffness = (rough - roughThreshold) + (y - yThreshold);
                    candidate.cliff = Math.min(1, cliffness / 200);
                }
                // Every land cell starts fully isolated. This value is later lowered by each apply
                // and by the elevation dampening.
                candidate.isolated = 1.0;
            }
        }

        return candidates;
    }

    /**
     * Per-cell placement scores that apply and the selection loops mutate in place. The array is
     * kept in TerrainInfo and serialized with it. elevation holds the raw column height and is
     * used to dampen isolation.
     */
    public static class Candidate implements Serializable {
        double town; // desirability [0, 1]
        double farm; // desirability [0, 1]
        double cliff; // value [0, 1]
        double isolated; // isolation desirability [0, 1]
        double elevation;
    }

    /**
     * loc holds cell coordinates in the centre sedectile's 128x128 candidate grid, with y 0. size
     * is 1 to 3, taken from the placement roll. name is both the marker type and the key
     * findEntity matches on. worldRadius goes to the MapMarker.
     */
    private static abstract class PoiType {
        protected String name;
        protected Vec3i loc;
        protected int size;
        protected int worldRadius;

        public abstract void apply( Candidate[][] candidates );

        public abstract InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand );
    }

    /**
     * The size picks the label and marker radius: 3 is a Town with radius 128, 2 a Village with
     * 64, and anything else a Settlement with 32.
     */
    private static class SettlementType extends PoiType {
        public SettlementType( Vec3i loc, int size ) {
            this.loc = loc;
            this.size = size;
            if( size > 2 ) {
                this.name = "Town";
                worldRadius = 128;
            } else if( size > 1 ) {
                this.name = "Village";
                worldRadius = 64;
            } else {
                this.name = "Settlement";
                worldRadius = 32;
            }
        }

        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {
            // Builds a grid of building slots townSpread apart. Size 1 gives a 2x2 grid spaced 16,
            // size 2 a 9x9 grid spaced 20, and size 3 an 11x11 grid spaced 16.
            int townSpread = 16;
            int townSpreadOffset = -townSpread / 2;
            int townDiameter;
            switch( size ) {
                case 2:
                    townSpread = 20;
                    townSpreadOffset = -townSpread / 2;
                    townDiameter = 9;
                    break;
                case 3:
                    townDiameter = 11;
                    break;
                default:
                    townDiameter = 2;
            }
            // Integer division rounds toward zero. For example, diameter 9 gives a min of -4 and a
            // max of 5, so indices run from -4 to 4; diameter 2 gives indices -1 and 0.
            int townRadiusMin = -townDiameter / 2;
            int townRadiusMax = townRadiusMin + townDiameter;

            Vec3i townCenter;
            // An even diameter has no middle slot, so the grid is shifted by half a spread. For
            // size 1 this puts the slots 8 units either side of the centre.
            if( townDiameter % 2 == 0 ) {
                townCenter = center.add(townSpread / 2, 0, townSpread / 2);
            } else {
                townCenter = center;
            }
            List<Vec3i> candidates = new ArrayList<>();
            for( int i = townRadiusMin; i < townRadiusMax; i++ ) {
                for( int j = townRadiusMin; j < townRadiusMax; j++ ) {
                    Vec3i pos = townCenter.add(i * townSpread, 0, j * townSpread);
                    candidates.add(pos);
                }
            }
            int candidateCount = candidates.size();

            // Choose a random number of buildings to generate
            int max = candidateCount;
            // Size 1 builds 1 to 4 buildings. Size 2 has 81 slots and builds 20 to 60; size 3 has
            // 121 slots and builds 30 to 90.
            int min = 1;
            if( size > 2 ) {
                min = max / 4;
                max = max * 3 / 4;
            } else if( size > 1 ) {
                min = max / 4;
                max = max * 3 / 4;
            }
            int count = min + rand.nextInt(1 + max - min);

            if( count > candidateCount ) {
                throw new IllegalStateException("Desired count:" + count + " exceeds candidate count:" + candidateCount);
            }

            // Create a string list of available types.
            // For now it just makes a difference if there is
            // a list of required buildings like a well or a temple
            // at the settlement levels.
            int typeIndex = Math.min(size - 1, types.length - 1);
            // Rows are indexed by size minus 1, capped at the last row. required is taken first,
            // so a Town always starts with a well and then temple1 on its first usable slots.
            List<String> required = new ArrayList<>(Arrays.asList(always[typeIndex]));
            String[] choose = types[typeIndex];
            List<String> maxUse = new ArrayList<>(Arrays.asList(maxTypes[typeIndex]));

            // Create the buildings themselves
            List<InsertInfo> children = new ArrayList<>();
            // Slots are drawn at random without replacement, and unusable slots are simply
            // dropped. The town therefore may fall short of count, which is logged below.
            while( !candidates.isEmpty() ) {
                int index = candidates.size() == 1 ? 0 : rand.nextInt(candidates.size());
                Vec3i pos = candidates.remove(index);

                // The slot's 9x9 footprint is tested. Its y range is seeded with the POI's own top
                // height, so that height also counts toward the flatness test.
                Vec3i min2 = pos.subtract(4, 0, 4);
                Vec3i max2 = min2.add(9, 0, 9);
                double yAverage = findAverageElevation(min2, max2, fractal);
                // If any of the columns are water or the ground is too
                // uneven, we're not building here
                if( min2.y < WorldFractal.SEA_LEVEL || (max2.y - min2.y) > 4 ) {
                    continue;
                }
                pos.y = (int)Math.round(yAverage);

                // Build something
                String type;

                // maxUse is a pool in which each entry allows one use. When it runs dry, it is
                // refilled from the row whose index is size, capped at the last row.
                if( maxUse.isEmpty() ) {
                    maxUse = new ArrayList<>(Arrays.asList(maxTypes[Math.min(maxTypes.length - 1, size)]));
                }

                if( !required.isEmpty() ) {
                    type = required.remove(0);
                } else {
                    type = choose[rand.nextInt(choose.length)];
                    // The max quantity list limits how often each type can
                    // be used.  If the chosen type is used up then pick
                    // randomly from whatever is left.
                    if( !maxUse.remove(type) ) {
                        // If the drawn type has no uses left in the pool, a random remaining pool
                        // entry is taken instead.
                        type = maxUse.remove(rand.nextInt(maxUse.size()));
                    }
                }

                // Each building gets a square lot of side townSpread, centred on the slot: 16x16,
                // or 20x20 for a Village.
                min2.set(pos).addLocal(townSpreadOffset, 0, townSpreadOffset);
                max2.set(townSpread, 0, townSpread);
                children.add(new InsertInfo(type, min2, max2));

                if( children.size() >= count ) {
                    break;
                }
            }
            if( children.size() < count ) {
                log.info("POI:" + center + " fell short of goal:" + count + " actual:" + children.size());
            }

            return children.toArray(new InsertInfo[0]);
        }


        @Override
        public void apply( Candidate[][] candidates ) {
            // Remove any other candidates within the min radius
            double minRadius = 64 * size;
            double minRadiusSq = minRadius * minRadius;

            // Decrease candidates between the min radius and the factored
            // settlement radius
            double settlementRadius = 2048 * size;
            double settlementRadiusSq = settlementRadius * settlementRadius;

            // Factor the isolation candidates for all settlements
            double isolatedRadius = settlementRadius * 0.25;
            double isolatedRadiusSq = isolatedRadius * isolatedRadius;

            double maxRadius = Math.max(settlementRadius, isolatedRadius);
            int max = 128;

            // Scans 16 * size cells in each direction. Cells that fall outside the 0 to 127 grid
            // are skipped, so the effect stops at the sedectile edge.
            int radius = (int)Math.round(maxRadius / 128.0);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    // Candidate cell coordinates, skipping any outside
                    // of this sedectile
                    int i = loc.x + x;
                    int j = loc.z + z;
                    if( i < 0 || j < 0 || i >= max || j >= max ) {
                        continue;
                    }
                    double dx = x * 128;
                    double dz = z * 128;

                    double dSq = dx * dx + dz * dz;
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) {
                        continue;
                    }
                    // Example for size 1: a cell 8 away has dSq = 1048576 and settlementRadiusSq =
                    // 4194304. That gives a scale of 0.25, so town is quartered and farm grows by
                    // 75% of itself, capped at 1.
                    if( dSq <= minRadiusSq ) {
                        double scale = dSq / minRadiusSq;
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                    } else if( dSq < settlementRadiusSq ) {
                        // between the min radius and the settlement radius
                        // we lower the town potential and raise the
                        // farm potential
                        double scale = dSq / settlementRadiusSq;
                        candidate.town = candidate.town * scale;
                        double add = (1 - scale) * candidate.farm;
                        candidate.farm = Math.min(1, candidate.farm + add);
                    }

                    // We don't actually dampen the cliff numbers

                    // Lower the isolation of nearby areas
                    if( dSq < isolatedRadiusSq ) {
                        // A scale of 0 at the POI's own cell zeroes its isolation. The scale rises
                        // toward 1 at the isolation radius.
                        double scale = dSq / isolatedRadiusSq;
                        candidate.isolated *= scale;
                    }
                }
            }
        }

    }

    /**
     * The size picks the label and marker radius: Large Farm, Farm, or Small Farm, with radius
     * 128, 64 or 32.
     */
    private static class FarmType extends PoiType {
        public FarmType( Vec3i loc, int size ) {
            this.loc = loc;
            this.size = size;
            if( size > 2 ) {
                this.name = "Large Farm";
                worldRadius = 128;
            } else if( size > 1 ) {
                this.name = "Farm";
                worldRadius = 64;
            } else {
                this.name = "Small Farm";
                worldRadius = 32;
            }
        }

        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {
            // Builds a (2 * size) by (2 * size) grid of slots 16 apart: 4, 16 or 36 slots. Indices
            // run from -size to size - 1, so the grid is off-centre by one slot.
            int candidateRadius = size;
            int candidateSpread = 16;
            int candidateSpreadOffset = -candidateSpread / 2;
            int diameter = candidateRadius * 2 + 1;

            List<Vec3i> candidates = new ArrayList<>();

            for( int i = -candidateRadius; i < candidateRadius; i++ ) {
                for( int j = -candidateRadius; j < candidateRadius; j++ ) {
                    Vec3i pos = center.add(i * candidateSpread, 0, j * candidateSpread);
                    candidates.add(pos);
                }
            }
            int candidateCount = candidates.size();
            InsertInfo farm = null;

            List<InsertInfo> children = new ArrayList<>();
            // The slots are visited in random order. The first slot that passes the water and
            // flatness test gets the farmhouse, and each later one gets four crop plots. With no
            // usable slot the result is empty, and the caller drops the POI.
            while( !candidates.isEmpty() ) {
                int index = candidates.size() == 1 ? 0 : rand.nextInt(candidates.size());
                Vec3i pos = candidates.remove(index);

                Vec3i min = pos.subtract(4, 0, 4);
                Vec3i max = min.add(9, 0, 9);
                double yAverage = findAverageElevation(min, max, fractal);
                // If any of the columns are water or the ground is too
                // uneven, we're not building here
                if( min.y < WorldFractal.SEA_LEVEL || (max.y - min.y) > 4 ) {
                    continue;
                }
                pos.y = (int)Math.round(yAverage);

                // The first usable spot will always be a farmhouse
                if( farm == null ) {
                    // Build the farmhouse
                    min.set(pos).addLocal(candidateSpreadOffset, 0, candidateSpreadOffset);
                    max.set(candidateSpread, 0, candidateSpread);
                    farm = new InsertInfo("farm" + size, min, max);
                    children.add(farm);
                    continue;
                }

                // Create four crop plots, one in each of the quadrants
                Vec3i plotSize = new Vec3i(8, 0, 8);
                for( int i = 0; i < 2; i++ ) {
                    for( int j = 0; j < 2; j++ ) {
                        min = new Vec3i(pos.x - 8 + i * 8, 0, pos.z - 8 + j * 8);
                        max.set(min).addLocal(plotSize);
                        yAverage = findAverageElevation(min, max, fractal);
                        min.y = (int)Math.round(yAverage);
                        InsertInfo plot = new InsertInfo("corn", min, plotSize, 0);
                        children.add(plot);
                    }
                }
            }


            return children.toArray(new InsertInfo[0]);
        }

        /**
         * Within 128 * size, every placement score is zeroed. Out to 512 * size, farm shrinks by
         * the squared-distance ratio and town is boosted, which is the reverse of a settlement.
         * Within half that radius, isolation is scaled down. The scan covers 4 * size cells in
         * each direction.
         */
        @Override
        public void apply( Candidate[][] candidates ) {
            // Remove any other candidates within the min radius
            double minRadius = 128 * size;
            double minRadiusSq = minRadius * minRadius;

            // Decrease candidates between the min radius and the factored
            // farm radius
            double farmRadius = 512 * size;
            double farmRadiusSq = farmRadius * farmRadius;

            // Factor the isolation candidates for all farms
            double isolatedRadius = farmRadius * 0.5;
            double isolatedRadiusSq = isolatedRadius * isolatedRadius;

            double maxRadius = Math.max(farmRadius, isolatedRadius);
            int max = 128;

            int radius = (int)Math.round(maxRadius / 128.0);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    // Candidate cell coordinates, skipping any outside
                    // of this sedectile
                    int i = loc.x + x;
                    int j = loc.z + z;
                    if( i < 0 || j < 0 || i >= max || j >= max ) {
                        continue;
                    }
                    double dx = x * 128;
                    double dz = z * 128;

                    double dSq = dx * dx + dz * dz;
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) {
                        continue;
                    }
                    if( dSq <= minRadiusSq ) {
                        double scale = dSq / minRadiusSq;
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                    } else if( dSq < farmRadiusSq ) {
                        // between the min radius and the farm radius
                        // we lower the farm potential and raise the
                        // town potential
                        double scale = dSq / farmRadiusSq;
                        candidate.farm = candidate.farm * scale;
                        double add = (1 - scale) * candidate.town;
                        candidate.town = Math.min(1, candidate.town + add);
                    }

                    // We don't actually dampen the cliff numbers

                    // Lower the isolation of nearby areas
                    if( dSq < isolatedRadiusSq ) {
                        double scale = dSq / isolatedRadiusSq;
                        candidate.isolated *= scale;
                    }
                }
            }
        }

    }

    /**
     * The size branches pick the name, and the marker radius set last is 16 for every size.
     */
    private static class CliffRuinsType extends PoiType {
        public CliffRuinsType( Vec3i loc, int size ) {
            this.loc = loc;
            this.size = size;
            if( size > 2 ) {
                this.name = "Cliff POI 3";
                worldRadius = 128;
            } else if( size > 1 ) {
                this.name = "Cliff POI 2";
                worldRadius = 64;
            } else {
                this.name = "Cliff POI 1";
                worldRadius = 32;
            }
            worldRadius = 16;
        }

        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {
            // subtractLocal moves the passed vector, which is why the caller hands over a copy.
            // The single child is a 9x9 insert based at the rounded mean height.
            Vec3i min = center.subtractLocal(4, 0, 4);
            Vec3i max = min.add(9, 0, 9);
            double yAverage = findAverageElevation(min, max, fractal);
            min.y = (int)Math.round(yAverage);
            InsertInfo child = new InsertInfo("cliff" + size, min, max.subtract(min));
            return new InsertInfo[]{child};
        }

        /**
         * Within 64 * size, every placement score is zeroed. Out to 512 * size, only cliff fades,
         * scaled by the squared-distance ratio, so towns and farms can still sit near cliff ruins.
         * Isolation drops within half that radius.
         */
        @Override
        public void apply( Candidate[][] candidates ) {
            // Remove any other candidates within the min radius
            double minRadius = 64 * size;
            double minRadiusSq = minRadius * minRadius;

            // Decrease candidates between the min radius and the factored
            // cliff radius
            double cliffRadius = 512 * size;
            double cliffRadiusSq = cliffRadius * cliffRadius;

            // Factor the isolation candidates for most cliff ruins
            double isolatedRadius = cliffRadius * 0.5;
            double isolatedRadiusSq = isolatedRadius * isolatedRadius;

            double maxRadius = Math.max(cliffRadius, isolatedRadius);
            int max = 128;

            int radius = (int)Math.round(cliffRadius / 128.0);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    // Candidate cell coordinates, skipping any outside
                    // of this sedectile
                    int i = loc.x + x;
                    int j = loc.z + z;
                    if( i < 0 || j < 0 || i >= max || j >= max ) {
                        continue;
                    }
                    double dx = x * 128;
                    double dz = z * 128;

                    double dSq = dx * dx + dz * dz;
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) {
                        continue;
                    }
                    if( dSq <= minRadiusSq ) {
                        double scale = dSq / minRadiusSq;
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                    } else if( dSq < cliffRadiusSq ) {
                        // between the min radius and the cliff radius
                        // we fade the cliff potential out.
                        double scale = dSq / cliffRadiusSq;
                        candidate.cliff = candidate.cliff * scale;
                    }

                    // Lower the isolation of nearby areas
                    if( dSq < isolatedRadiusSq ) {
                        double scale = dSq / isolatedRadiusSq;
                        candidate.isolated *= scale;
                    }
                }
            }
        }
    }


    /**
     * The size branches pick the name, and the marker radius set last is 16 for every size.
     */
    private static class IsolatedRuinsType extends PoiType {
        public IsolatedRuinsType( Vec3i loc, int size, double roll ) {
            this.loc = loc;
            this.size = size;
            if( size > 2 ) {
                this.name = "Isolated POI 3";
                worldRadius = 128;
            } else if( size > 1 ) {
                // Only a size-2 ruin with a winning roll below 0.004 becomes a Spirit Henge.
                if( roll < 0.004 ) {
                    this.name = "Spirit Henge";
                } else {
                    this.name = "Isolated POI 2";
                }
                worldRadius = 64;
            } else {
                this.name = "Isolated POI 1";
                worldRadius = 32;
            }
            worldRadius = 16;
        }

        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {
            Vec3i min = center.subtractLocal(4, 0, 4);
            Vec3i max = min.add(9, 0, 9);
            double yAverage = findAverageElevation(min, max, fractal);
            min.y = (int)Math.round(yAverage);
            String type;
            // The insert type follows the chosen name, giving either spirit-henge or isolated plus
            // the size.
            if( "Spirit Henge".equals(name) ) {
                type = "spirit-henge";
            } else {
                type = "isolated" + size;
            }
            InsertInfo child = new InsertInfo(type, min, max.subtract(min));
            return new InsertInfo[]{child};
        }

        /**
         * Isolated ruins suppress everything. Within 64 * size, all four scores are zeroed,
         * including isolation. Out to 1024 * size, all four are scaled by the squared-distance
         * ratio. The scan covers 8 * size cells in each direction.
         */
        @Override
        public void apply( Candidate[][] candidates ) {
            // Remove any other candidates within the min radius
            double minRadius = 64 * size;
            double minRadiusSq = minRadius * minRadius;

            // Decrease candidates between the min radius and the factored
            // POI radius
            double poiRadius = 1024 * size;
            double poiRadiusSq = poiRadius * poiRadius;

            int max = 128;

            int radius = (int)Math.round(poiRadius / 128.0);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    // Candidate cell coordinates, skipping any outside
                    // of this sedectile
                    int i = loc.x + x;
                    int j = loc.z + z;
                    if( i < 0 || j < 0 || i >= max || j >= max ) {
                        continue;
                    }
                    double dx = x * 128;
                    double dz = z * 128;

                    double dSq = dx * dx + dz * dz;
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) {
                        continue;
                    }
                    if( dSq <= minRadiusSq ) {
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                        candidate.isolated = 0;
                    } else if( dSq < poiRadiusSq ) {
                        // between the min radius and the POI radius
                        // we fade all of the potentials out.
                        double scale = dSq / poiRadiusSq;
                        candidate.town *= scale;
                        candidate.farm *= scale;
                        candidate.cliff *= scale;
                        candidate.isolated *= scale;
                    }
                }
            }
        }
    }

    /**
     * Holds the 128x128 kernel averages for one sedectile, indexed [x][z]. It is stored as a
     * workspace feature keyed by the sedectile id. candidates is filled in after construction.
     */
    public static class TerrainInfo implements Feature<TerrainInfo>, Serializable {

        FeatureId<TerrainInfo> featureId;
        double[][] roughness;
        double[][] averageElevation;
        int[][] minElevation;
        int[][] maxElevation;
        double[][] temperature;
        double[][] precipitation;
        double[][] climate;
        Candidate[][] candidates;

        public TerrainInfo( FeatureId<TerrainInfo> featureId, double[][] roughness, double[][] averageElevation,
                            int[][] minElevation, int[][] maxElevation,
                            double[][] temperature, double[][] precipitation, double[][] climate ) {
            this.featureId = featureId;
            this.roughness = roughness;
            this.averageElevation = averageElevation;
            this.minElevation = minElevation;
            this.maxElevation = maxElevation;
            this.temperature = temperature;
            this.precipitation = precipitation;
            this.climate = climate;
        }

        @Override
        public FeatureId<TerrainInfo> getFeatureId() {
            return featureId;
        }

        /**
         * Returns an empty set, so this feature reports no tiles as affected.
         */
        @Override
        public Collection<TileId> getAffectedTiles() {
            return Collections.emptySet();
        }
    }

    /**
     * Buildings that each settlement size places first, in order; the row is size minus 1.
     */
    private static final String[][] always = new String[][]{
        new String[]{},
        new String[]{"well"},
        new String[]{"well", "temple1"},
    };
    /**
     * The per-size pool from which building types are drawn at random. Duplicate entries, such as
     * garden, raise their odds.
     */
    private static final String[][] types = new String[][]{
        new String[]{"building1", "building2", "building3", "garden", "garden", "garden", "garden", "well"},
        new String[]{"building1", "building2", "building3", "gallows", "graves", "tower1", "temple2", "garden",
                     "warehouse-sm", "warehouse-lg"},
        new String[]{"building1", "building2", "building3", "gallows", "graves", "tower1", "airport1", "temple1",
                     "garden", "warehouse-sm", "warehouse-lg"},
    };
    /**
     * Use-limited pools: each entry permits one placement of that type, so repeats set how many of
     * a type a settlement may hold.
     */
    private static final String[][] maxTypes = new String[][]{
        new String[]{"building1", "building2", "building3", "garden", "garden", "well"},
        new String[]{"building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "gallows", "graves", "graves", "tower1", "temple2", "garden", "garden", "garden",
                     "garden", "garden", "garden", "garden", "garden", "warehouse-lg", "warehouse-sm",},
        new String[]{"building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "building1", "building2", "building3", "building1", "building2", "building3",
                     "warehouse-lg", "warehouse-lg", "warehouse-sm", "warehouse-sm",
                     "gallows", "graves", "graves", "graves", "graves", "tower1", "tower1", "tower1", "tower1",
                     "garden", "garden", "well", "well", "garden", "garden", "garden", "garden",
                     "airport1", "temple1", "temple1",},
    };

}
