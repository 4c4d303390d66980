package zenratia.sim;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.common.Decay;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ObjectStatusAdapter;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mblock.phys.collision.ColliderUtils;
import com.simsilica.mblock.phys.collision.ShapeSignature;
import com.simsilica.mblock.phys.collision.SimilarShapeIndex;
import com.simsilica.mphys.DynArray;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.StaticBody;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zenratia.GameConstants;
import zenratia.es.DestructibleBlock;
import zenratia.es.ObjectTypeInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DestructibleObjectSystem extends AbstractGameSystem {
 
    /**
     * Number of seconds a chopped object lives before it turns back into a world block. It is
     * passed to time.getFutureTime, and each successful chop resets it through changeSigBlockType.
     * At 5 * 60 this is five minutes.
     */
    private long expiration = 5l * 60;

    private DynArray<DestructibleListener> listeners
                = new DynArray(DestructibleListener.class);
    private BlockContainer blocks;
    /**
     * Holds static bodies that loaded before their tracker existed, so a tracker created later can
     * still pick up its body. Only ".fax" shapes are added.
     */
    private Map<EntityId, StaticBody<EntityId, MBlockShape>> bodyIndex = new HashMap<>();
    /**
     * Runnables keyed by a new facsimile entity, run once the container creates that entity's
     * tracker. Each one is removed when it is taken, so it runs at most once.
     */
    private Map<EntityId, Runnable> initializers = new HashMap<>();

    private static final Vec3i MAX_CELL = new Vec3i(3, 3, 3);

    // Block types with these base names are never chopped
    private static final Set<String> IGNORE_BASE_NAMES = new HashSet<>(Arrays.asList(new String[] {
            "bladder", "bladder-low", "corn", "fire", "flora", "jack-o-lantern", "light", "log",
            "magic-blue", "magic-green", "magic-red", "magic-white", "pine", "pumpkin", "thatch", "trunk"
        }));
    /**
     * Indices into BlockTypeIndex.getTypes() whose base name is in IGNORE_BASE_NAMES. This set is
     * filled in initialize().
     */
    private Set<Integer> ignoredTypes = new HashSet<>();
 
    static Logger log = LoggerFactory.getLogger(DestructibleObjectSystem.class);
    
    private EntityData ed;
    private MPhysSystem<MBlockShape> physics;
    private PhysicsSpace<EntityId, MBlockShape> space;
    private Collider[] colliders;
    private SimilarShapeIndex shapeIndex;
    private World world;
    private SimTime time;
 
    private StaticBodyObserver bodyListener = new StaticBodyObserver();
 
    public DestructibleObjectSystem() {
    }
 
    public void addListener( DestructibleListener l ) {
        listeners.add(l);
    }
   
    public void removeListener( DestructibleListener l ) {
        listeners.remove(l);
    }
 
    public CellArray getDestructibleCells( EntityId objectId ) {
        DestructibleTracker tracker = blocks.getObject(objectId);
        return tracker == null ? null : tracker.cells;
    }
   
    /**
     * Linear scan that needs an exact Vec3d match against the spawn location. Callers pass
     * whole-block coordinates, which is why equality works here.
     */
    protected DestructibleTracker findTracker( Vec3d loc ) {
        for( DestructibleTracker tracker : blocks.getArray() ) {
            if( loc.equals(tracker.pos.getLocation()) ) {
                return tracker;
            }
        }
        return null;
    }
   
    protected EntityId findBlockEntity( Vec3d loc ) {
   
        // If it's one of our tracked blocks then we know the
        // location
        DestructibleTracker tracker = findTracker(loc);
        if( tracker != null ) {
            return tracker.entity.getId();
        }
                 
        // Otherwise try an entity search for untracked destructible
        // objects at the same location.
        long binId = GameConstants.PHYSICS_GRID.worldToId(loc);
       
        for( EntityId found : ed.findEntities(SpawnPosition.binFilter(binId),
                                              SpawnPosition.class, DestructibleBlock.class) ) {
                                               
            // Skip ones that have trackers
            if( blocks.getObject(found) != null ) {
                continue;
            }
           
            SpawnPosition pos = ed.getComponent(found, SpawnPosition.class);
            if( pos == null ) continue;
            if( loc.equals(pos.getLocation()) ) {
                return found;
            } 
        }
        return null;
    }
 
    public void chop( EntityId chopper, EntityId target, Vec3d cp, Vec3d norm, Vec3d vel ) {
        if( log.isDebugEnabled() )
            log.debug("chop(" + chopper + ", " + target + ", " + cp + ", " + norm + ", " + vel + ")");
 
        if( target == null ) {
            // Make a block fac.
            Vec3i block;
            // A contact point on a block face is ambiguous between two blocks. Stepping 0.1
            // against the normal lands inside the block that was hit.
            if( onBorder(cp) ) {
                // Then chop one of the adjacent blocks instead.
                // We get a little assumptive and say that the randomness
                // for the chop will have it return to the centers... so
                // the adjacent block will be the true center one.
                block = cp.subtract(norm.mult(0.1)).floor();
            } else {
                block = cp.floor();
            }
            chopBlock( cp, block, norm, vel );
            return;
        }
        
        // Else ask it to be chopped
        chopObject( target, cp, norm, vel );
    }
 
    public void chopBlock( Vec3d clickLoc, Vec3i blockLoc, Vec3d normal, Vec3d cVelocity ) {
        if( log.isDebugEnabled() )
            log.debug("chopBlock(" + clickLoc + ", " + blockLoc + ", " + cVelocity + ") time:" + time);
 
        // The block shouldn't be air or anything so it should already be loaded
        int cell = world.getWorldCell(blockLoc.toVec3d());
        int type = MaskUtils.getType(cell);
        if( BlockTypeIndex.get(type) == null || ignoredTypes.contains(type) ) {
            return;
        }
        
        // Check to see if there is already an object here.  If there is
        // then it'll get the chop then.
        Vec3d loc = blockLoc.toVec3d();
        EntityId block = findBlockEntity(loc);
        if( block != null ) {
            if( log.isDebugEnabled() ) {
                log.debug("Already has an object:" + block);
            }
            chopObject(block, clickLoc, normal, cVelocity);
            return;
        }
       
        // Mass 0 makes the spawned facsimile static. Decay removes the entity after ten minutes,
        // while the chop expiration restores the block earlier.
        block = ed.createEntity();
        ed.setComponents(block, new SpawnPosition(GameConstants.PHYSICS_GRID,
                                                  loc,
                                                  new Quatd()),
                                ShapeInfo.create("c_" + type + ".fax", 0.25 , ed),
                                ObjectTypeInfo.create("ChopFacsimile", ed),
                                new Mass(0),
                                new DestructibleBlock(type, time.getFutureTime(expiration)),
                                new Decay(time.getFutureTime(10 * 60)));
 
        // Setup a runnable that will execute when the entity is loaded
        final EntityId initId = block;
        // The chop can't be applied yet, because the tracker and its cells only exist after the
        // entity container sees the entity. The world cell is also cleared only at that point, so
        // the block stays visible until the facsimile replaces it.
        initializers.put( initId, ()->{

            // Clear the world block so that we always know we can replace
            // them
            world.setWorldCell(blockLoc.toVec3d(), 0);
            
            // Then chop the object... kinda slightly counter-intuitive
            chopObject( initId, clickLoc, normal, cVelocity );
        });
    }
   
    /**
     * Removes one 1/16-block piece of a facsimile. The object is a 4x4x4 grid of cells, and each
     * cell is split again into 4x4x4 sub-cells. Listeners get the cell's new type.
     */
    public void chopObject( EntityId objectId, Vec3d loc, Vec3d normal, Vec3d cVelocity ) {
        if( log.isDebugEnabled() )
            log.debug("chopObject(" + objectId + ", " + loc + ", " + cVelocity + ") time:" + time);
 
        DestructibleTracker tracker = blocks.getObject(objectId);
        if( tracker == null ) {
            log.warn("No tracker found for:" + objectId);
            return;
        }
 
        Vec3d relative = loc.subtract(tracker.pos.getLocation());
        if( log.isDebugEnabled() )
            log.debug("relative:" + relative);
        // Changes block-relative coordinates into cell units, four per block. For example,
        // relative 0.6 becomes 2.4, which is cell 2.
        Vec3d celld = relative.mult(4);
        if( log.isDebugEnabled() )
            log.debug("subcell:" + celld);
        // A hit on a cell face would floor into the neighbouring cell. Stepping back against the
        // normal picks the cell that was struck.
        if( onBorder(celld) ) {
            // Then adjust backwards
            if( log.isDebugEnabled() )
                log.debug("on border, adjusting by reverse normal");
            celld.subtractLocal( normal.mult(0.1) );
            if( log.isDebugEnabled() )
                log.debug("new relative:" + celld);
        }
 
        Vec3i cell = celld.floor();
        if( log.isDebugEnabled() )
            log.debug("cell:" + cell);
        // A hit outside the 4x4x4 grid is ignored, so getCell is never indexed out of range.
        if( cell.x >= 4 || cell.y >= 4 || cell.z >= 4 ) {
            log.warn("OVERFLOW:" + cell);
            return;
        }
        if( cell.x < 0 || cell.y < 0 || cell.z < 0 ) {
            log.warn("UNDERFLOW:" + cell);
            return;
        }
       
        // Now get the cell types for that location
        int newValue = 0;
        int existing = MaskUtils.getType(tracker.cells.getCell(cell.x, cell.y, cell.z, 0));
        BlockType blockType = BlockTypeIndex.get(existing);
        if( blockType == null ) {
            log.warn("Hit empty cell at:" + cell + " for id:" + objectId);
            return;
        }
       
        Collider collider = colliders[existing];
        ShapeSignature sig = ColliderUtils.calculateShapeSignature(collider, 1f/8);
        // No change yet... just figuring out what new shape it should be
        Vec3d subSubCelld = celld.subtract(cell).multLocal(4);
        subSubCelld.subtractLocal( normal.mult(0.5) );
        Vec3i subSubCell = subSubCelld.floor();
        subSubCell.maxLocal(0, 0, 0);
        subSubCell.minLocal(3, 3, 3);
        ShapeSignature find = sig.clone();
        find.unset(subSubCell.x, subSubCell.y, subSubCell.z);
        // Asks the index for the block type whose shape is closest to the collider's signature
        // with that one sub-cell cleared. This becomes the cell's new value.
        int newTypeIndex = shapeIndex.findSimilar(blockType, find);
        if( log.isDebugEnabled() )
            log.debug("newType:" + newTypeIndex + "  type:" + BlockTypeIndex.get(newTypeIndex));
        newValue = newTypeIndex;
        
        // Give the cell its new, chopped shape
        tracker.cells.setCell(cell.x, cell.y, cell.z, newValue);
       
        // Now we have to know what the top block type should hold so
        // that the side geometry is updated, etc..
        MaskUtils.calculateSideMasks(tracker.cells);
       
        // And for purely aesthetic reasons we are going to get the closest-to-blockType
        // shape possible.  So we must analyse the array again... here we create a
        // new shape with all the of the cells that are not air.
        ShapeSignature newSig = new ShapeSignature(0);
        // Every non-air cell contributes to a whole-object signature. The closest matching type
        // becomes the block that is restored when the object expires.
        for( int i = 0; i < 4; i++ ) {
            for( int j = 0; j < 4; j++ ) {
                for( int k = 0; k < 4; k++ ) {
                    int type = MaskUtils.getType(tracker.cells.getCell(i, j, k));
                    if( type == 0 ) {
                        continue;
                    }
                    newSig.set(i, j, k);
                }
            }
        }
       
        int newSigType = shapeIndex.findSimilar(blockType, newSig);
        if( log.isDebugEnabled() )
            log.debug("newSigType:" + newSigType);
        tracker.changeSigBlockType(newSigType);
       
        for( DestructibleListener l : listeners.getArray() ) {
            l.cellChanged(objectId, cell.x, cell.y, cell.z, newValue);
        }
    }
   
    /**
     * True when any coordinate lies within 0.01 of a whole number. The cast truncates toward zero,
     * so abs() keeps negative coordinates in range. For example, -2.995 gives 0.995, which counts
     * as a border.
     */
    protected boolean onBorder( Vec3d loc ) {
        double x = Math.abs(loc.x - (int)loc.x);
        if( x < 0.01 || x > 0.99 ) return true;
        double y = Math.abs(loc.y - (int)loc.y);
        if( y < 0.01 || y > 0.99 ) return true;
        double z = Math.abs(loc.z - (int)loc.z);
        if( z < 0.01 || z > 0.99 ) return true;
        return false;
    }
 
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        this.world = getSystem(World.class, true);
        this.blocks = new BlockContainer(ed);
        this.physics = getSystem(MPhysSystem.class, true);
        this.space = physics.getPhysicsSpace();        
       
        getSystem(MPhysSystem.class).getBinEntityManager()
            .addObjectStatusListener(bodyListener);

        BlockType[] types = BlockTypeIndex.getTypes();
        // colliders and shapeIndex are indexed by block type id, matching the types array.
        this.colliders = (new ColliderFactories(true)).createColliders(types);
        this.shapeIndex = new SimilarShapeIndex(types, colliders);
        
        // And build a set of ignored types so that we don't have to keep
        // getting the base names and checking set membership
        for( int i=0; i < types.length; i++ ) {
            BlockType type = types[i];
            // Null entries and unnamed types are skipped, so the types array can have gaps.
            if( type == null || type.getName() == null ) {
                continue;
            }
            if( IGNORE_BASE_NAMES.contains(type.getName().getBase()) ) {
                ignoredTypes.add(i);
            }       
        }
    }
 
    public void start() {
        blocks.start();
    }
 
    public void update( SimTime time ) {
        this.time = time;
        blocks.update();
 
        // Let each tracker check for expiration
        for( DestructibleTracker tracker : blocks.getArray() ) {
            tracker.update(time);
        }
    }
 
    protected void terminate() {
        blocks.stop();
 
        // Release what we were using
        physics.getBinEntityManager().removeObjectStatusListener(bodyListener);        
    }
 
    /**
     * Only shapes whose part name ends in ".fax" count. Other static bodies are not tracked.
     */
    protected boolean isDestructibleObject( StaticBody<EntityId, MBlockShape> body ) {
        // Right now only care about chop facs.
        String name = body.shape.getPart().getName();
        if( name == null || !name.endsWith(".fax") ) {
            return false;
        }
        return true;
    }
 
    /**
     * The body may load before or after the tracker. It is recorded here in both cases, and the
     * tracker, if present, receives the cells now.
     */
    protected void bodyLoaded( EntityId entity, StaticBody<EntityId, MBlockShape> body ) {
        if( !isDestructibleObject(body) ) {
            return;
        }
        log.info("staticObjectLoaded(" + entity + ")");
        bodyIndex.put(entity, body);
        DestructibleTracker tracker = blocks.getObject(entity);
        if( tracker != null ) {
            tracker.updateBody(body);
        }
    }
 
    protected void bodyUnloaded( EntityId entity, StaticBody<EntityId, MBlockShape> body ) {
        if( !isDestructibleObject(body) ) {
            return;
        }
        log.info("staticObjectUnloaded(" + entity + ")");
        bodyIndex.remove(entity);
        DestructibleTracker tracker = blocks.getObject(entity);
        if( tracker != null ) {
            tracker.updateBody(null);
        }
    }
   
   
    private class DestructibleTracker {
        private Entity entity;
        private SpawnPosition pos;
        private DestructibleBlock block;
        private CellArray cells;
        private StaticBody<EntityId, MBlockShape> body;
        private boolean closing;
 
        public DestructibleTracker( Entity entity ) {
            this.entity = entity;
            this.block = entity.get(DestructibleBlock.class);
           
            // Looks up the facsimile array using the signature from the
            // component.
            this.cells = shapeIndex.createFacsimile(block.getBlockType());
            if( this.cells == null ) {
                this.cells = new CellArray(4);
                this.cells.clear(BlockTypeIndex.getBadTypeIndex());
            }
            // It's possible the body is already loaded
            updateBody(bodyIndex.get(entity.getId()));
           
            // Look for any initializers
            Runnable r = initializers.remove(entity.getId());
            if( r != null ) {
                // Run it later on the game thread
                getManager().enqueue(()->{
                    r.run();
                    return false;
                });
            }
        } 
       
        public void changeSigBlockType( int sigBlockType ) {
            if( block.getBlockType() == sigBlockType ) {
                return;
            }
            // Each shape change also pushes the expiration time out again, so an object that keeps
            // being chopped stays alive.
            block = block.changeType(sigBlockType,
                                     time.getFutureTime(expiration));
            entity.set(block);
        } 
       
        /**
         *  Called when the body is loaded or unloaded so that the
         *  body's part gets our cells.
         */
        public void updateBody( StaticBody<EntityId, MBlockShape> body ) {
            log.info("updateBody(" + entity.getId() + ")");
            this.body = body;
            updateBodyCells();
        }
       
        /**
         * Expiry happens in two steps. The first expired update writes the block back into the
         * world, and a later update removes the entity. The world block and the facsimile
         * therefore overlap for a short time instead of leaving a gap.
         */
        public void update( SimTime time ) {
            if( time.getTime() > block.getExpirationTime() ) {
                if( !closing ) {
                    // Restore the world block first and remove the
                    // entity on a later update.
                    world.setWorldCell(this.pos.getLocation(), block.getBlockType());
                    this.closing = true;
                } else {
                    // Clean up our entity
                    ed.removeEntity(entity.getId());
                }
            }
        }
       
        public void update() {
            // Check to see if our block has changed... which kinda only
            // matters at startup.
            DestructibleBlock newBlock = entity.get(DestructibleBlock.class);
            if( newBlock != block ) {
                block = newBlock;
            }
            // pos is set here, on the first update called from addObject. findTracker and
            // update(SimTime) rely on it not being null afterwards.
            this.pos = entity.get(SpawnPosition.class);
           
            updateBodyCells();
        }
       
        protected void updateBodyCells() {
            log.info("updateCells(" + entity.getId() + ")");
            // The physics part shares this tracker's cell array, so later setCell changes reach
            // the collision shape without another call.
            if( body != null ) {
                ((CellArrayPart)body.shape.getPart()).setCells(cells);
            }        
        }
       
        public void release() {
        }            
    }
   
    private class BlockContainer extends EntityContainer<DestructibleTracker> {
        public BlockContainer( EntityData ed ) {
            super(ed, DestructibleBlock.class, SpawnPosition.class);
        }
       
        public DestructibleTracker[] getArray() {
            return super.getArray();
        }
       
        protected DestructibleTracker addObject( Entity entity ) {
            log.info("addObject(" + entity + ")");
            DestructibleTracker tracker = new DestructibleTracker(entity);
            updateObject(tracker, entity);
            return tracker;
        }
       
        protected void updateObject( DestructibleTracker object, Entity entity )  {
            log.info("updateObject(" + entity + ")");
            object.update();
        }
       
        protected void removeObject( DestructibleTracker object, Entity entity )  {
            log.info("removeObject(" + entity + ")");
            object.release();
        }
    }
   
 
    private class StaticBodyObserver extends ObjectStatusAdapter<MBlockShape> {
         
        public void staticObjectLoaded( EntityId entity, StaticBody<EntityId, MBlockShape> body ) {
            bodyLoaded(entity, body);
        }
 
        public void staticObjectUnloaded( EntityId entity, StaticBody<EntityId, MBlockShape> body ) {
            bodyUnloaded(entity, body);
        }
    }
 
 
}
