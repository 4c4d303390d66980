package zenratia.world;

import com.google.common.base.Throwables;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.PersistentEntityData;
import com.simsilica.es.sql.SqlEntityData;
import com.simsilica.ext.mphys.Gravity;
import com.simsilica.ext.mphys.Impulse;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.io.BlockTypeData;
import com.simsilica.mblock.io.DataUpdater;
import com.simsilica.mblock.io.FluidTypeData;
import com.simsilica.mod.ModManager;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.db.ColumnDb;
import com.simsilica.mworld.db.DefaultCellArrayStorage;
import com.simsilica.mworld.db.GeneratedColumnDb;
import com.simsilica.mworld.db.InitialSunlightProcessor;
import com.simsilica.mworld.db.InternalLightingProcessor;
import com.simsilica.mworld.db.LightingPostProcessor;
import com.simsilica.mworld.db.MaskPostProcessor;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.db.ObservableColumnDbAdapter;
import com.simsilica.mworld.db.PostProcColumnDb;
import com.simsilica.mworld.tile.ColumnStates;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageDb;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileBasedColumnGenerator;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.insert.ApplyInsertsFunction;
import com.simsilica.mworld.tile.insert.InsertColumnProcessor;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.insert.InsertLayerDb;
import com.simsilica.mworld.tile.insert.InsertLayerProtocol;
import com.simsilica.mworld.tile.morph.ApplyMorphologyFunction;
import com.simsilica.mworld.tile.morph.BoxFill;
import com.simsilica.mworld.tile.morph.BoxFillProtocol;
import com.simsilica.mworld.tile.morph.MorphologyColumnProcessor;
import com.simsilica.mworld.tile.morph.MorphologyLayer;
import com.simsilica.mworld.tile.morph.MorphologyLayerDb;
import com.simsilica.mworld.tile.morph.MorphologyLayerProtocol;
import com.simsilica.mworld.tile.morph.SphereFill;
import com.simsilica.mworld.tile.morph.SphereFillProtocol;
import com.simsilica.mworld.tile.pc.PointCloudManager;
import com.simsilica.mworld.tile.tree.ApplyTreeSplatsFunction;
import com.simsilica.mworld.tile.tree.TreeColumnProcessor;
import com.simsilica.mworld.tile.tree.TreeLayerDb;
import com.simsilica.mworld.tile.tree.TreeLayerProtocol;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

import zenratia.GameConstants;
import zenratia.assembly.db.DefaultSubassemblyStorage;
import zenratia.assembly.db.SubassemblyStorage;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.ClaimType;
import zenratia.es.ContainedIn;
import zenratia.es.MapMarker;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.OwnedBy;
import zenratia.fabric.FabricConfig;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.ShapeConfig;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.mblock.SubstanceTypeConfig;
import zenratia.mblock.SubstanceTypeIndex;
import zenratia.mblock.io.SubstanceTypeData;
import zenratia.text.CompositeTextDb;
import zenratia.text.FileTextDb;
import zenratia.text.MultipartTextDb;
import zenratia.text.ResourceTextDb;
import zenratia.text.TextDb;
import zenratia.world.cave.CaveNetworkGenerator;
import zenratia.world.cave.CaveTileFunction;
import zenratia.world.cave.LineInfluencer;
import zenratia.world.cave.LineInfluencerProtocol;
import zenratia.world.cave.PointInfluencer;
import zenratia.world.cave.PointInfluencerProtocol;
import zenratia.world.cave.WallInfluencer;
import zenratia.world.cave.WallInfluencerProtocol;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;
import zenratia.world.path.RoadFileTileFunction;
import zenratia.world.path.RoadSection;
import zenratia.world.path.RoadSectionProtocol;
import zenratia.world.river.RiverFileTileFunction;
import zenratia.world.river.RiverSection;
import zenratia.world.river.RiverSectionProtocol;
import zenratia.world.river.WaterBody;
import zenratia.world.river.WaterBodyFileTileFunction;
import zenratia.world.river.WaterBodyProtocol;
import zenratia.world.tile.RegionGenerator;
import zenratia.world.tile.SeaCostGenerator;
import zenratia.world.tile.SedectileDataGenerator;
import zenratia.world.tile.SedectileManager;
import zenratia.world.tile.TestPoiGenerator;
import zenratia.world.town.TestBlockRegistry;
import zenratia.world.town.TestPoiTileFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads a world, setting up the data managers
 *  and the actual world class that goes with
 *  it.
 *  
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    private WorldInfo info;

    private WorldFractal worldFractal;

    /**
     *  The entire surface world fully saved and
     *  available at all time scales.
     */ 
    private DefaultWorld world;

    /**
     *  The base manager of the world map tiles at all
     *  levels of detail.
     */
    private TileManager tileManager;

    /**
     *  The manager of all the 3D cube areas of the underground
     *  world.
     */ 
    private SedectileManager sedectileManager;

    private TreeLayerDb treeDb;
    private MorphologyLayerDb morphDb;
    private InsertLayerDb insertDb;

    // The entity data system that supplies live data
    // about all of the objects.
    private ObservableEntityData ed;

    // True when initialize opened ed itself, so that close() closes it too.
    private boolean closeEd;

    // The entity that represents the "world".  Its id is
    // saved/loaded by the WorldInfo.
    private EntityId worldEntity;

    private TextDb textDb;

    // The "core" mechanism that loads mods and
    // provides access to them
    private ModManager modManager;

    // The observable, lit world column DB.
    private ObservableColumnDb colDb;
    
    private ColumnDb rawColDb;
    
    private PhysicalWorld physWorld;

    private CellArrayStorage cellArrayDb;

    /**
     *  DB that stores combined terrain and fabric structures.
     */
    private SubassemblyStorage subassemblyDb;

    public WorldManager( WorldInfo info ) {
        this( info, null );
    }

    /**
     * When ed is non-null, initialize uses it instead of opening the world's own entities
     * database. Only the ModManager exists before initialize; every other manager stays null until
     * then.
     */
    public WorldManager( WorldInfo info, ObservableEntityData ed ) {
        this.info = info;
        this.ed = ed;
        this.modManager = new ModManager();
    }

    public WorldInfo getInfo() {
        return info;
    }

    public World getWorld() {
        return world; 
    }
    
    public World getPhysicalWorld() {
        return physWorld;
    }

    public TextDb getTextDb() {
        return textDb;
    }

    /**
     * This reads the id from WorldInfo, so it returns null until initialize has created or loaded
     * the world entity.
     */
    public EntityId getWorldEntity() {
        Long id = info.getWorldEntity();
        return id == null ? null : new EntityId(id);
    }

    public CellArrayStorage getCellArrayStorage() {
        return cellArrayDb;
    }

    public SubassemblyStorage getSubassemblyStorage() {
        return subassemblyDb;
    }

    public SedectileManager getSedectileManager() {
        return sedectileManager;
    }

    public TileManager getTileManager() {
        return tileManager;
    }
        
    public ModManager getModManager() {
        return modManager;
    }

    /**
     * For example, an elevation of 12.7 gives 12 and an elevation of 0.4 gives 1.
     */
    public int getElevation( int x, int z ) {

        // Elevation straight from the base fractal, never less than 1.
        double elevation = worldFractal.getElevation(x, z);
        int e = (int )Math.floor(elevation);
        if( e == 0 )            
            e = 1;
        return e; 
    }

    /**
     * The order matters. The high-res tile gets this column's image data back from a freshly reset
     * tile first, and only then is the column reset, so the rebuilt column is generated from the
     * restored tile data. Only valid after initialize, since tileManager and colDb are null before
     * that.
     */
    public synchronized void regenerateColumn( ColumnId colId ) {

        log.info( "regenerateColumn(" + colId + ")" );

        TileId tileId = colId.getTileId();

        Tile original = tileManager.getTile(tileId, Resolution.High);
        log.info( tileId + " original tile:" + original );
        Tile reset = tileManager.createResetTile( tileId, Resolution.High );
        log.info( tileId + " reset tile:" + reset );

        log.info( tileId + " Copying tile column data for:" + colId );
        original.setImageData(colId, reset);
        colDb.resetColumn(colId);
    }
            
    public ObservableEntityData getEntityData() {
        return ed;
    }
    
    /**
     * Returns a single entity with this exact name. When several share the name, this method does
     * not determine which one is returned.
     */
    public EntityId findNamedEntity( String name ) {
        ComponentFilter<Name> filter 
            = Filters.fieldEquals(Name.class, "name", name);
        return ed.findEntity(filter, Name.class);
    }
    
    public String getName( EntityId entity ) {
        Name name = ed.getComponent(entity, Name.class);
        return name == null ? null : name.getName();
    }
    
    /**
     * Matches entities whose ContainedIn container is the world entity and that have all the given
     * types. worldEntity is set only in initialize.
     */
    @SafeVarargs
    public final Set<EntityId> findWorldItems( Class<? extends EntityComponent>... types ) {
        ComponentFilter<ContainedIn> filter 
            = Filters.fieldEquals(ContainedIn.class, "container", worldEntity);
        return ed.findEntities(filter, types);
    }

    /**
     *  Runs the process of loading the world and setting up
     *  its data managers.
     */
    protected void initialize( ProgressTracker tracker ) {

        // This must equal the number of tracker.increment() calls in this method, currently
        // nineteen. Add or remove a step in both places.
        tracker.setMax(19);

        // A null version set marks a new world. Any mismatch aborts before mods, the entity data
        // or any world file is opened or written.
        if( info.getWorldDbVersions() == null ) {
            // New world, so record the current versions
            log.info("Initializing world DB versions...");
            info.setWorldDbVersions(GameConstants.WORLD_DB_VERSIONS);
            WorldLibrary.store(info);
        } else {
            // verify the world DB versions match the game code versions
            log.info("Checking world DB versions...");
            if( !Objects.equals(info.getWorldDbVersions(), GameConstants.WORLD_DB_VERSIONS) ) {
                throw new RuntimeException("This world DB is incompatible with this software version." 
                                           + "\nGame code versions:" + GameConstants.WORLD_DB_VERSIONS
                                           + "\nFile versions:" + info.getWorldDbVersions());
            }
        }

        tracker.increment();

        // Load up the base mods of the game to begin with.
        modManager.loadFromResource("/zenratia/base-includes.json");
        modManager.loadFromResource("/zenratia/base-apis.json");
        modManager.loadFromResource("/zenratia/base-object-api.json");
        modManager.loadFromResource("/zenratia/base-hooks-api.json");
        modManager.loadFromResource("/zenratia/base-time-api.json");
        modManager.loadFromResource("/zenratia/base-encounter-api.json");
        modManager.loadFromResource("/zenratia/objects/standard-objects.json");
        modManager.loadFromResource("/zenratia/quests/standard-quests.json");
        modManager.loadFromResource("/zenratia/triggers/standard-triggers.json");
        modManager.loadFromResource("/zenratia/clothing/standard-clothing.json");
        modManager.loadFromResource("/zenratia/encounters/standard-encounters.json");
        modManager.loadFromResource("/zenratia/property/base-property.json");
        modManager.loadFromResource("/zenratia/world/world-apis.json");
        modManager.loadFromResource("/zenratia/mobs/standard-mobs.json");
        modManager.loadFromResource("/zenratia/base-accounts.json");
        modManager.loadFromResource("/zenratia/prototype/dungeon-prototype.json");

        tracker.increment();

        worldFractal = WorldFractalFactory.create(info);

        // A mismatch only warns. The stored hash is left unchanged, so the warning repeats on
        // every load until the hash is cleared.
        if( info.getFractalHash() == null ) {

            // No hash was stored for this world yet, so we must
            // trust it and set it now.
            log.info( "Resetting fractal hash..." );
            info.setFractalHash(worldFractal.getFractalHash());

            WorldLibrary.store(info);
        } else {
            log.info( "Checking fractal hash..." );
            // then we must test to see if the version still matches
            if( info.getFractalHash().longValue() != worldFractal.getFractalHash() ) {
                // Not a fatal error but we can at least give some
                // warning of something having changed in the fractal algo.
                log.warn( "Current world fractal does not match stored world data." );
            }
        }

        tracker.increment();

        textDb = new MultipartTextDb(new CompositeTextDb(new FileTextDb(info.getFile("text-db")),
                                            new ResourceTextDb("text-db")));

        // This path runs only when no entity data was passed in. String.valueOf guards against a
        // null root-cause message.
        if( ed == null ) {
            try {
                // Then for now we'll automatically connect.
                log.info( "DB URI:" + info.getFile("entities").toURI().toString() );
                ed = new SqlEntityData(info.getFile("entities"), 1000L, 256);
                closeEd = true;
                // Persistent types are marked right after opening, before anything here writes
                // components of these types.
                setupPersistentComponents((PersistentEntityData)ed);
            } catch( Exception e ) {
                Throwable root = Throwables.getRootCause(e);
                if( String.valueOf(root.getMessage()).contains("Database lock acquisition failure") ) {
                    throw new RuntimeException("World database already in use.", e);
                }
                throw new RuntimeException("Error starting entity database", e);
            }
        }

        tracker.increment();

        // Make sure the world has a spawn location.
        if( info.getSpawnPoint() == null ) {

            log.warn("World is missing spawn location:" + info);

            long start = System.nanoTime();
            Vec3d spawn = WorldUtils.findSpawn(worldFractal);
            long end = System.nanoTime();

            log.info("Calculated spawn, new style:" + spawn + "  in:" + (end - start) / 1000000.0 + " ms");

            // Place the spawn one block above the terrain.
            spawn.y = getElevation((int)spawn.x, (int)spawn.z);
            spawn.y += 1.0;
            info.setSpawnPoint(spawn);

            WorldLibrary.store(info);
        }

        tracker.increment();

        // The world entity is created only once, and its id is stored in WorldInfo so later loads
        // reuse it. The Random is seeded with the world seed, so the same seed always gives the
        // same offset. nextInt(100) yields 0 to 99, so the offset is 400 to 499 years.
        if( info.getWorldEntity() == null ) {

            // If this is a brand new world then we'll
            // create the initial world time with an offset
            // of 400 to 500 years.
            Random rand = new Random(info.getSeed()); 
            int worldYears = 400 + rand.nextInt(100);
            int months = 0;

            WorldTime wt = new WorldTime(worldYears, months, 0, 6, 0); 
            log.info( "Generating world time offset:" + wt.asFullString() + "  realNanos:" + wt.getRealTimeNanos() );

            this.worldEntity = ed.createEntity();
            ed.setComponent(worldEntity, new WorldAge(wt.getRealTimeNanos()));
            ed.setComponent(worldEntity, new Name(info.getName()));
            ed.setComponent(worldEntity, new WorldSeed(info.getSeed()));

            info.setWorldEntity(worldEntity.getId());
            WorldLibrary.store(info);
        } else {
            this.worldEntity = new EntityId(info.getWorldEntity());
        }

        tracker.increment();
 
        // Initialize the global block type index from a master file
        try {
            // The "global" blocks file that comes with the game
            BlockTypeData global = BlockTypeData.load("/blocks.bset");
            // A missing bundled blockset is fatal. The fabric, swatch and substance sets below
            // fall back to built-in defaults instead.
            if( global == null ) {
                throw new RuntimeException("No base blockset data found for resource: blocks.bset");
            }
            
            // The world specific blockset file that should exist almost
            // immediately after our create step
            File bsetFile = info.getFile("blocks.bset");

            // A file that just tracks the last version of the global file that we loaded.  Just as a
            // temp way to manage upgrades for now.
            File lastBsetFile = info.getFile("last-global-blocks.bset");
            
            // The current world-specific file
            BlockTypeData local = BlockTypeData.load(bsetFile);
            
            boolean changed = false;
            
            // If the world has no blockset yet, it takes the global data object itself, so the
            // local file and the snapshot file are written from the same data.
            if( local == null ) {
                log.info("Initializing world blockset file." );
                local = global;
                
                changed = true;             
            } else {
                // Normal case... check for upgrades
                log.info("Checking for blockset upgrades." );
                
                // The snapshot records the global blockset as it was at the last load. update()
                // reports whether the bundled global differs from it. A missing snapshot counts as
                // a change, so the local set is brought up to date and a fresh snapshot is
                // written.
                BlockTypeData lastGlobal = BlockTypeData.load(lastBsetFile);
                if( lastGlobal != null ) {
                    log.info( "Comparing global blockset snapshot..." );
                    changed = lastGlobal.update(global);        
                } else {
                    changed = true;
                } 
                
                if( changed ) {        
                    log.info( "Upgrading local version to latest global..." );   
                    local.update(global);                   
                }
            }
            
            // The local file, the snapshot and block.index are written only when something
            // changed. The index below is rebuilt from the local data on every load regardless.
            if( changed ) {
                // Store the local config to the bset
                log.info( "Storing world blockset:" + bsetFile );
                BlockTypeData.store(local, bsetFile);
                
                // Store the global config to the "last" bset
                log.info( "Storing global blockset snapshot:" + lastBsetFile );
                BlockTypeData.store(global, lastBsetFile);              
                
                // Finally, we should go ahead and write out the world index file.
                File indexFile = info.getFile("block.index");
                log.info("Writing block.index:" + indexFile );
                local.writeIndex(indexFile);
            } // else no updates were made to the local *.bset file
                        
            // The index is static, shared state. Resetting it first means a second world loaded in
            // the same process does not keep the previous world's types. close() resets it as
            // well.
            BlockTypeIndex.reset();
            BlockTypeIndex.initialize(local);
                
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world blockset", e);
        }
                    
        tracker.increment();
                    
        // Initialize the global fluid type index from a master file
        try {
            // The "global" fluids file that comes with the game
            FluidTypeData global = FluidTypeData.load("/fluids.fset");
            if( global == null ) {
                throw new RuntimeException("No base fluidset data found for resource: fluids.fset");
            }
            
            // The world specific fluidset file that should exist almost
            // immediately after our create step
            File fsetFile = info.getFile("fluids.fset");

            // A file that just tracks the last version of the global file that we loaded.  Just as a
            // temp way to manage upgrades for now.
            File lastFsetFile = info.getFile("last-global-fluids.fset");
            
            // The current world-specific file
            FluidTypeData local = FluidTypeData.load(fsetFile);
            
            boolean changed = false;
            
            if( local == null ) {
                log.info("Initializing world fluidset file." );
                local = global;
                
                changed = true;             
            } else {
                // Normal case... check for upgrades
                log.info("Checking for fluidset upgrades." );
                
                FluidTypeData lastGlobal = FluidTypeData.load(lastFsetFile);
                if( lastGlobal != null ) {
                    log.info( "Comparing global fluidset snapshot..." );
                    changed = lastGlobal.update(global);        
                } else {
                    changed = true;
                } 
                
                if( changed ) {        
                    log.info( "Upgrading local version to latest global..." );   
                    local.update(global);                   
                }
            }
            
            if( changed ) {
                // Store the local config to the fset
                log.info( "Storing world fluidset:" + fsetFile );
                FluidTypeData.store(local, fsetFile);
                
                // Store the global config to the "last" fset
                log.info( "Storing global fluidset snapshot:" + lastFsetFile );
                FluidTypeData.store(global, lastFsetFile);              
                
                // Finally, we should go ahead and write out the world index file.
                File indexFile = info.getFile("fluid.index");
                log.info("Writing fluid.index:" + indexFile );
                local.writeIndex(indexFile);
            } // else no updates were made to the local *.fset file
            
            FluidTypeIndex.reset();
            FluidTypeIndex.initialize(local);
                
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world fluidset", e);
        }
                    
        tracker.increment();

        // Now use the library for fabric types
        try {
            // If the bundled fabric set is missing, the defaults from FabricConfig are used.
            // DataUpdater merges the global data into the world's file, and the index is rewritten
            // only when the merge changed something.
            FabricTypeData global = FabricTypeData.load("/fabrics.fabs");
            if( global == null ) {
                log.warn("No base fabricset data found for resource: fabrics.fabs, using default config");
                global = FabricConfig.initialize();
                // Now at least we can fall through
            }

            DataUpdater<FabricTypeData> updater
                    = new DataUpdater<FabricTypeData>(info.getFile("fabrics.fabs")) {
                    @Override
                    public FabricTypeData read( InputStream in ) throws IOException {
                        return FabricTypeData.load(in);
                    }
                    @Override
                    public void write( FabricTypeData data, OutputStream out ) throws IOException {
                        FabricTypeData.store(data, out);
                    }            
                };
                
            boolean changed = updater.update(global);

            if( changed ) {       
                // Finally, we should go ahead and write out the world index file.
                File indexFile = info.getFile("fabrics.index");
                log.info("Writing fabrics.index:" + indexFile );
                updater.getData().writeIndex(indexFile);
            }

            FabricTypeIndex.reset();
            FabricTypeIndex.initialize(updater.getData());
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world fabric set", e);
        }
                        
        tracker.increment();

        try {
            SwatchShapeData global = SwatchShapeData.load("/swatch.shapes");
            if( global == null ) {
                log.warn("No base swatchet data found for resource: swatch.shapes, using default config");
                global = ShapeConfig.initialize();
                // Now at least we can fall through
            }

            DataUpdater<SwatchShapeData> updater
                    = new DataUpdater<SwatchShapeData>(info.getFile("swatch.shapes")) {
                    @Override
                    public SwatchShapeData read( InputStream in ) throws IOException {
                        return SwatchShapeData.load(in);
                    }
                    @Override
                    public void write( SwatchShapeData data, OutputStream out ) throws IOException {
                        SwatchShapeData.store(data, out);
                    }            
                };
                
            boolean changed = updater.update(global);

            if( changed ) {       
                // Finally, we should go ahead and write out the world index file.
                File indexFile = info.getFile("swatch.index");
                log.info("Writing swatch.index:" + indexFile );
                updater.getData().writeIndex(indexFile);
            }

            SwatchShapeIndex.reset();
            SwatchShapeIndex.initialize(updater.getData());
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world shape set", e);
        }
                     
        tracker.increment();

        // Now use the library for substance types
        try {
            SubstanceTypeData global = SubstanceTypeData.load("/substances.subs");
            if( global == null ) {
                log.warn("No base substance data found for resource: substances.subs, using default config");
                global = SubstanceTypeConfig.initialize();
                // Now at least we can fall through
            }

            DataUpdater<SubstanceTypeData> updater
                    = new DataUpdater<SubstanceTypeData>(info.getFile("substances.subs")) {
                    @Override
                    public SubstanceTypeData read( InputStream in ) throws IOException {
                        return SubstanceTypeData.load(in);
                    }
                    @Override
                    public void write( SubstanceTypeData data, OutputStream out ) throws IOException {
                        SubstanceTypeData.store(data, out);
                    }            
                };
                
            boolean changed = updater.update(global);

            if( changed ) {       
                // Finally, we should go ahead and write out the world index file.
                File indexFile = info.getFile("substances.index");
                log.info("Writing substances.index:" + indexFile );
                updater.getData().writeIndex(indexFile);
            }

            SubstanceTypeIndex.reset();
            SubstanceTypeIndex.initialize(updater.getData());
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world substance set", e);
        }
                        
        tracker.increment();

        // Only the first ClaimArea contained in the world is used. If there are several, which one
        // is picked depends on the iteration order of the returned set.
        EntityId spawnClaim = null;

        // Need to verify that there is a spawn claim area.
        for( EntityId child : findWorldItems(ContainedIn.class, ClaimArea.class) ) {
            log.info( "Found spawnClaim:" + child );
            spawnClaim = child;
            break;
        }
                    
        tracker.increment();

        // This filter also matches the claim entity itself, since it carries a ClaimMarker that
        // points at itself. Removing it clears every component on the claim, and the full set is
        // applied again below. Without this cleanup, each load would add another four corner
        // markers.
        if( spawnClaim == null ) {
            log.info( "**** Creating spawn tower claim area ***" );
            spawnClaim = ed.createEntity();
        } else {
            // Delete the Claim Markers
            ComponentFilter<ClaimMarker> filter 
                = Filters.fieldEquals(ClaimMarker.class, "claim", spawnClaim);
            for( EntityId child : ed.findEntities(filter, ClaimMarker.class) ) {
                ed.removeEntity(child);
            }
        }                

        tracker.increment();

        // The claim spans ten blocks each way from the spawn block. For example, a center of (100,
        // y, 50) gives a min of (90, 40) and a max of (110, 60) in x and z. pos is the middle of
        // the spawn block.
        Vec3i center = info.getSpawnPoint().floor();

        Vec3d pos = center.toVec3d().addLocal(0.5, 0, 0.5);
        Vec3i min = center.subtract(10, 0, 10);
        // min.y and max.y come from the terrain height at those corners so the corner markers sit
        // on the ground.
        min.y = getElevation(min.x, min.z);
        Vec3i max = center.add(10, 0, 10);
        max.y = getElevation(max.x, max.z);

        ed.setComponents(spawnClaim, 
                    new Name("En'dael"),
                    ObjectName.create("Claim Area", ed),
                    ObjectTypeInfo.create("Claim", ed),
                    new SpawnPosition(GameConstants.PHYSICS_GRID, pos),
                    new LargeGridCell(GameConstants.LARGE_OBJECT_GRID.worldToId(pos)),
                    new ClaimArea(min, center.add(10, 0, 10)),
                    ClaimMarker.create(spawnClaim, "/Models/symbols/property-marker.blocks", ed),
                    new ContainedIn(worldEntity, worldEntity, 0, 0),
                    new OwnedBy(worldEntity),
                    ClaimType.createStandard((byte)1, null),
                    MapMarker.create("spawn", 10, pos, ed)
                   );
                    
        // Testing corner markers
        Vec3d offset = new Vec3d(0.5, 0, 0.5);

        ed.setComponents(ed.createEntity(), 
                    new Name("En'dael Corner Marker"),
                    ObjectTypeInfo.create("CornerMarker", ed),
                    ClaimMarker.create(spawnClaim, "/Models/symbols/property-corner.blocks", ed),
                    new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(min))
                   );

        ed.setComponents(ed.createEntity(), 
                    new Name("En'dael Corner Marker"),
                    ObjectTypeInfo.create("CornerMarker", ed),
                    ClaimMarker.create(spawnClaim, "/Models/symbols/property-corner.blocks", ed),
                    new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(max))
                   );
        // The remaining two corners reuse v, and their heights are looked up separately because
        // the terrain differs at each corner.
        Vec3i v = new Vec3i();                    
        v.set(min.x, 0, max.z);
        v.y = getElevation(v.x, v.z);        
        ed.setComponents(ed.createEntity(), 
                    new Name("En'dael Corner Marker"),
                    ObjectTypeInfo.create("CornerMarker", ed),
                    ClaimMarker.create(spawnClaim, "/Models/symbols/property-corner.blocks", ed),
                    new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(v))
                   );
        v.set(max.x, 0, min.z);
        v.y = getElevation(v.x, v.z);        
        ed.setComponents(ed.createEntity(), 
                    new Name("En'dael Corner Marker"),
                    ObjectTypeInfo.create("CornerMarker", ed),
                    ClaimMarker.create(spawnClaim, "/Models/symbols/property-corner.blocks", ed),
                    new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(v))
                   );

        tracker.increment();

        // Set up the chain of tile managers
        // First we'll have the base TileManager which just loads
        // the TerrainImageDb.
        File tileRoot = info.getFile("tile.db");
        TerrainImageDb terrainImageDb = new TerrainImageDb(tileRoot);
        tileManager = new TileManager(terrainImageDb);

        // Set up the underground cube manager.
        sedectileManager = new SedectileManager(tileRoot);

        // The first Sedectile function we add is the Sedectile fill
        // generator.
        sedectileManager.addWorkspaceFunction(new SedectileDataGenerator(worldFractal, info.getSeed(), ed));

        // Next is the cave network generator.
        sedectileManager.addWorkspaceFunction(new CaveNetworkGenerator(worldFractal, worldEntity, info.getSeed(), ed));

        // Region map calculator...
        sedectileManager.addWorkspaceFunction(new RegionGenerator());
        
        // Water path finder
        sedectileManager.addWorkspaceFunction(new SeaCostGenerator());

        sedectileManager.addWorkspaceFunction(new TestPoiGenerator(info.getSeed(), spawnClaim, worldFractal, worldEntity, ed));


        // The initial function gets the basic terrain elevation
        // from the base fractal.
        // We actually need to ensure the base terrain image data is
        // already generated because it might get updated in functions
        // that follow.
        tileManager.addTileFunction(new TerrainElevationGenerator(worldFractal));

        // The current terrain type generator.
        tileManager.addTileFunction(new TerrainTypeGenerator(worldFractal));

        TestBlockRegistry blocksFunction = new TestBlockRegistry();

        // Next we'll add a morphology layer.  This goes after the basic terrain
        // because morphology is primarily used to mutate terrain.
        morphDb = new MorphologyLayerDb(tileRoot, new MorphologyLayerProtocol());

        morphDb.getProtocol().registerProtocol( BoxFill.class, new BoxFillProtocol() );
        morphDb.getProtocol().registerProtocol( SphereFill.class, new SphereFillProtocol() );

        morphDb.getProtocol().registerProtocol( RiverSection.class, new RiverSectionProtocol() );
        morphDb.getProtocol().registerProtocol( WaterBody.class, new WaterBodyProtocol() );
        morphDb.getProtocol().registerProtocol( RoadSection.class, new RoadSectionProtocol() );

        morphDb.getProtocol().registerProtocol( PointInfluencer.class, new PointInfluencerProtocol() );
        morphDb.getProtocol().registerProtocol( LineInfluencer.class, new LineInfluencerProtocol() );
        morphDb.getProtocol().registerProtocol( WallInfluencer.class, new WallInfluencerProtocol() );

        BuildTypes buildTypes = new BuildTypes();
        // Every high-res tile gets the same BuildTypes instance.
        tileManager.addTileFunction(Resolution.High, tile -> tile.put(BuildTypes.class, buildTypes));
        tileManager.addTileFunction(morphDb.getLoadFunction());

        tileManager.addTileFunction(new CaveTileFunction(sedectileManager));

        // The test files are looked up by seed, relative to the working directory. The ponds
        // function is added only alongside the rivers, keyed on the rivers file existing.
        File riversFile = new File(info.getSeed() + "-rivers.json");
        File pondsFile = new File(info.getSeed() + "-ponds.json");
        if( riversFile.exists() ) {
            log.info( "Adding test river function for file:" + riversFile );
            tileManager.addTileFunction(new WaterBodyFileTileFunction(pondsFile),
                                        new RiverFileTileFunction(riversFile));
        }

        File roadsFile = new File(info.getSeed() + "-roads.json");
        if( roadsFile.exists() ) {
            log.info( "Adding test road function for file:" + roadsFile );
            tileManager.addTileFunction(new RoadFileTileFunction(roadsFile));
        }
        // Also need to apply the morphology here
        tileManager.addTileFunction(new ApplyMorphologyFunction());

        // The Insert block bin function uses the insert layer.  The
        // insert layer is a way to lay shapes (which may be swatches)
        // out over the terrain.
        insertDb = new InsertLayerDb(tileRoot, new InsertLayerProtocol());
        tileManager.addTileFunction(Resolution.High, insertDb.getLoadFunction());

        // Build a tree here...
        treeDb = new TreeLayerDb(tileRoot, new TreeLayerProtocol());
        tileManager.addTileFunction(Resolution.High, treeDb.getLoadFunction());

        tileManager.addTileFunction(Resolution.High, new TreeGenerator(worldFractal),
                                                     new ApplyTreeSplatsFunction());

        tileManager.addTileFunction(new TestPoiTileFunction(sedectileManager, ed, blocksFunction, info.getSpawnPoint(), worldFractal));

        tileManager.addTileFunction(Resolution.High,
                                        new ApplyInsertsFunction(blocksFunction, new InsertTypeFunction(), new InsertTerrainMerge())); 

        // And finally, any generators that need to save out their data 
        // must do so AFTER all input and updates are done.
        tileManager.addTileFunction(Resolution.High, treeDb.getSaveFunction());
        tileManager.addTileFunction(morphDb.getSaveFunction());
        tileManager.addTileFunction(Resolution.High, insertDb.getSaveFunction());
        tileManager.addTileFunction(terrainImageDb.getSaveFunction());

        File worldDb = info.getFile("world.db");

        // Point this guy at the tile manager and let's get going.
        int leafCount = 21;
        Function<ColumnId, ColumnData> colGenerator 
                = new TileBasedColumnGenerator(tileManager, leafCount,
                                               new BaseColumnProcessor(worldFractal, tileManager),
                                               new MorphologyColumnProcessor(),
                                               new InsertColumnProcessor(blocksFunction, new InsertBlockMerge(), null),
                                               new TreeColumnProcessor(),
                                               new FloraColumnProcessor(info.getSeed(), worldFractal)
                                               );
        ColumnDb cdb = new GeneratedColumnDb(worldDb, colGenerator);
        
        // rawColDb is masked but unlit, and physics reads it directly. The three lighting stages
        // below wrap it in this order, and only the observable colDb sees their output.
        rawColDb = cdb = new PostProcColumnDb(cdb, new MaskPostProcessor()); 
        physWorld = new PhysicalWorld(rawColDb, 672);

        cdb = new PostProcColumnDb(cdb, new InitialSunlightProcessor());
        cdb = new PostProcColumnDb(cdb, new InternalLightingProcessor());
        cdb = new PostProcColumnDb(cdb, new LightingPostProcessor());
        this.colDb = new ObservableColumnDbAdapter(cdb);

        TerrainImageManager terrainImageManager = 
                new TerrainImageManager(tileRoot, terrainImageDb, colDb, tileManager, new ImageTypeFunction());

        // Now let's initialize the point cloud manager that adds a little
        // more data after the tile manager.  Bins with inserts, and all
        // bins of tiles with roads, are marked dirty.
        PointCloudManager pointCloudManager = new PointCloudManager(tileRoot, colDb, tileManager, terrainImageManager) {
                @Override
                protected boolean initializeStates( TileId id, ColumnStates states ) {
                    boolean changed = false;
                    Tile tile = getTileManager().getTile(id, Resolution.High);

                    // Mark every bin with object inserts dirty
                    InsertLayer inserts = tile.get(InsertLayer.class);
                    if( WorldManager.log.isTraceEnabled() )
                        WorldManager.log.trace("PointCloud total active morph bins:" + inserts.getActiveBinIds().size());
                    for( Short s : inserts.getActiveBinIds() ) {
                        if( states.markDirty(s) ) {
                            changed = true;
                        }
                    }

                    // Roads are an additive morphology
                    MorphologyLayer morph = tile.get(MorphologyLayer.class);
                    // If a tile has any road at all, every active morphology bin in it is marked
                    // dirty, not just the road bins.
                    if( morph.hasMorphology(RoadSection.class) ) {
                        for( Short s : morph.getActiveBinIds() ) {
                            if( states.markDirty(s) ) {
                                changed = true;
                            }
                        }
                    }
                    if( changed ) {
                        // Make sure the terrain image for the tile is available too
                        terrainImageManager.getTerrainImage(id, TerrainImageType.Terrain, Resolution.High);
                    }
                    return changed;
                }
            };
        pointCloudManager.setPointIndexFunction(new PointTypeMapping());

        this.cellArrayDb = new DefaultCellArrayStorage(info.getFile("blueprints"));
        this.subassemblyDb = new DefaultSubassemblyStorage(info.getFile("assemblies"));

        tracker.increment();

        // Sometimes functions need to initialize their state...
        treeDb.initialize();
        morphDb.initialize();
        insertDb.initialize();

        tracker.increment();

        // ..and yes, sometimes the background generators need to kick
        // themselves off too.
        sedectileManager.initialize();
        
        tracker.increment();

        world = new DefaultWorld(colDb, tileManager, terrainImageManager, pointCloudManager, 672);
        
        // Probably a good time to init the backing world. 
        world.initialize();
        
        tracker.increment();

        // The binding is set before the string initializer runs, since that receives this whole
        // manager.
        modManager.setGlobalBinding( "world", world);
        
        // Set up any global world strings
        WorldStringInitializer.initializeStrings(this);
        
        tracker.increment();        
    }
    
    /**
     * This is called only for the SqlEntityData that initialize opens itself. Entity data passed
     * to the constructor is used as-is.
     */
    protected void setupPersistentComponents( PersistentEntityData ped ) {
        ped.markPersistentType(LargeGridCell.class);
        ped.markPersistentType(LargeObject.class);
        ped.markPersistentType(Gravity.class);
        ped.markPersistentType(Impulse.class);
        ped.markPersistentType(Mass.class);
    }


    /**
     * Only valid after initialize, because world and the layers are null before that. The static
     * type indexes are reset so the next world starts empty. The entities database that initialize
     * opened itself is closed; entity data passed to the constructor is left to its owner.
     */
    public void close() {
                      
        world.terminate();
        
        treeDb.terminate();
        morphDb.terminate();
        insertDb.terminate();
        
        sedectileManager.terminate();
        
        BlockTypeIndex.reset();
        FluidTypeIndex.reset();
        FabricTypeIndex.reset();
        SwatchShapeIndex.reset();

        if( closeEd ) {
            ed.close();
        }
    }

    /**
     * The tracker is closed even when initialization throws, and the exception propagates to the
     * caller.
     */
    public static WorldManager loadWorld( WorldInfo info ) {
        WorldManager result = new WorldManager(info);
        ProgressTracker tracker = ProgressTrackers.openTracker("Loading world...");
        try {
            result.initialize(tracker);
        } finally {
            tracker.close(true); 
        }
        return result;
    }

    /**
     * This runs the same initialization as loadWorld and then writes preview.png and stores the
     * info. If the preview fails, the exception is thrown after the world is already fully
     * initialized.
     */
    public static WorldManager createWorld( WorldInfo info ) {

        WorldManager result = new WorldManager(info);

        ProgressTracker tracker = ProgressTrackers.openTracker("Creating world...");
        try {
            result.initialize(tracker);
        } finally {
            tracker.close(true); 
        }

        Vec3d spawn = info.getSpawnPoint();

        // Now we generate a default map base image
        log.info("Generating preview image...");

        // Need the center of the spawn point to be
        // near the middle.
        double previewSize = 64 * 1024;
        Vec3d corner = spawn.subtract(previewSize * 0.5, 0, previewSize * 0.5);
        BufferedImage image = WorldUtils.createMapImage(result.worldFractal, 512, corner.x, corner.z, previewSize);

        try {
            File imgFile = info.getFile("preview.png");
            ImageIO.write(image, "png", imgFile);
        } catch( IOException e ) {
            throw new RuntimeException("Error generating preview", e);
        }

        // Save the world info.
        WorldLibrary.store(info);

        return result;
    }
}
