/*
 * Tracks player characters and trigger entities, and publishes TriggerActive components as players
 * approach, enter, exit and leave trigger volumes. Each iteration refreshes player positions. A
 * player that crosses into a new tile activates the tiles around it. Each active tile runs a
 * container that loads the triggers for that tile. Each loaded trigger builds a radius or box
 * shape and registers in triggerIndex under the tiles its outer bounds reach, so a player only
 * tests the triggers indexed at its own tile. Each player's hits are compared with its previous
 * hits to emit transitions, stored on one entity per activator-trigger pair.
 */
package zenratia.sim.trigger;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mphys.DynArray;
import com.simsilica.mworld.TileId;
import com.simsilica.thread.IterationProcessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import zenratia.es.ObjectTypeInfo;
import zenratia.es.OwnedBy;
import zenratia.es.StructureInfo;
import zenratia.es.TriggerActive;
import zenratia.es.TriggerInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps tracks of players and triggers and fires off
 *  events when they intersect.
 *
 */
public class TriggerProcessor implements IterationProcessor {

    static Logger log = LoggerFactory.getLogger(TriggerProcessor.class);

    private EntityData ed;
    private PlayerContainer players;

    /**
     * Counts are kept in atomics so getDiagnostics can read them without touching the collections
     * that iterate changes.
     */
    private AtomicInteger activePlayerCount = new AtomicInteger();

    /**
     * Tiles within this many steps of a player's tile, as visited by TileId.visitNeighbors, are
     * kept active.
     */
    private int activationRadius = 1;
    /**
     * tileIndex and activeTiles hold the same ActiveTile objects: the map for lookup by id and the
     * array for iteration. getTile and removeTile change both together.
     */
    private Map<TileId, ActiveTile> tileIndex = new HashMap<>();
    private DynArray<ActiveTile> activeTiles = new DynArray<>(ActiveTile.class);
    /**
     * Tiles whose use count fell to zero. They are removed at the start of the next iteration's
     * tile pass unless reactivated before then.
     */
    private Set<ActiveTile> pendingDeactivate = new HashSet<>();
    private AtomicInteger activeTileCount = new AtomicInteger();
    /**
     * Maps a tile to the triggers whose shapes touch it. Values are hash sets, so adding the same
     * trigger under a tile twice has no effect.
     */
    private Multimap<TileId, Trigger> triggerIndex = MultimapBuilder.hashKeys().hashSetValues().build();

    private int count = 0;

    /**
     * Maps an [activator, trigger] pair to the entity carrying their TriggerActive component,
     * holding at most 1000 pairs. An evicted pair is found again through findEntity the next time
     * it is loaded.
     */
    private LoadingCache<List<EntityId>,EntityId> triggerActiveEntities;

    public TriggerProcessor( EntityData ed ) {
        this.ed = ed;
        this.triggerActiveEntities = CacheBuilder.newBuilder().maximumSize(1000)
            .build(new CacheLoader<List<EntityId>,EntityId>() {
                @Override
                public EntityId load( List<EntityId> key ) {
                    // Keys are built by updateTrigger as two-element lists, activator first.
                    EntityId activator = key.get(0);
                    EntityId trigger = key.get(1);
                    ComponentFilter<TriggerActive> filter = TriggerActive.filter(activator, trigger);
                    // There should only ever be one of these because
                    // we track them ourselves.
                    EntityId result = ed.findEntity(filter, TriggerActive.class);
                    // No entity exists yet for this pair, so an empty one is made; updateTrigger
                    // then sets the component on it.
                    if( result == null ) {
                        result = ed.createEntity();  // have to create an entity for this
                                                     // type of transient component
                        if( log.isTraceEnabled() )
                            log.trace("Created TriggerActive entity:" + result + " for:" + key);
                    }
                    return result;
                }
            });
    }

    /**
     * Reads only the atomic counters, which iterate refreshes at its steps.
     */
    public String getDiagnostics() {
        return String.format("active players:%d, active tiles:%d", activePlayerCount.get(), activeTileCount.get());
    }

    @Override
    public void onStart() {
        players = new PlayerContainer(ed);
        players.start();
    }

    @Override
    public void onIterate() {
        // Runtime failures are logged instead of thrown, so the next requested iteration still
        // runs.
        try {
            iterate();
        } catch( RuntimeException e ) {
            log.error("Error during iteration", e);
        }
    }

    /**
     * Steps run in a fixed order. Player moves adjust tile use counts, then unused tiles are
     * dropped and the rest refresh their triggers into triggerIndex. Only then are players tested,
     * so each test sees the index for the player's current tile.
     */
    protected void iterate() {
        // See what players are active
        if( players.update() )
            activePlayerCount.set(players.size());

        // Make sure players positions are up-to-date
        for( Player player : players.getArray() ) {
            player.update();
        }

        // Update triggers positions and info.
            for( ActiveTile tile : pendingDeactivate ) {
                // A tile in this set may have been reactivated since it was added; only tiles
                // still unused are removed.
                if( tile.useCount <= 0 )
                    removeTile(tile);
            }
            pendingDeactivate.clear();
            // Each tile with a use count above zero applies entity changes, which adds, re-indexes
            // or releases triggers in triggerIndex.
            for( ActiveTile tile : activeTiles.getArray() ) {
                tile.update();
            }
        
        // Check all of the triggers for each player
        for( Player player : players.getArray() ) {
            player.checkTriggers();
        }
        
        activeTileCount.set(activeTiles.size());        
    }

    @Override
    public void onStop() {
        players.stop();
        players = null;
    }

    /**
     * Returns the tile for the id, or null when it is absent and create is false. A new tile is
     * registered in both the map and the array but stays stopped until activate is called.
     */
    protected ActiveTile getTile( TileId tileId, boolean create ) {
        ActiveTile result = tileIndex.get(tileId);
        if( result == null && create ) {
            log.info("creating tile for:" + tileId);
            result = new ActiveTile(tileId);
            tileIndex.put(tileId, result);
            activeTiles.add(result);
        }
        return result;
    }

    /**
     * Only unregisters the tile. Its container was already stopped when deactivate brought the
     * count to zero.
     */
    protected void removeTile( ActiveTile tile ) {
        log.info("removing tile for:" + tile.tileId);
        tileIndex.remove(tile.tileId);
        activeTiles.remove(tile);
    }

    protected void activateTile( TileId tileId ) {
        log.info("activateTile(" + tileId + ")");
        // Each neighbour gains one use per player neighbourhood covering it. A count of exactly 1
        // means the tile just went from zero to active, so it is taken off the pending set. For
        // example, a tile released by one player and picked up by another in the same iteration
        // stays in place.
        tileId.visitNeighbors(activationRadius, (neighbor)->{
            ActiveTile at = getTile(neighbor, true);
            at.activate();
            if( at.useCount == 1 )
                pendingDeactivate.remove(at);
        });
    }

    protected void deactivateTile( TileId tileId ) {
        log.info("deactivateTile(" + tileId + ")");
        tileId.visitNeighbors(activationRadius, (neighbor)->{
            ActiveTile at = getTile(neighbor, false);
            if( at == null ) {
                // A tile absent from the index is logged and skipped rather than created.
                log.warn("No active tile found at:" + neighbor + " (" + neighbor.getWorld(null) + ") to deactivate.");
            } else {
                at.deactivate();
                if( at.useCount == 0 ) {
                    // Removed on the next iteration unless reactivated before then
                    pendingDeactivate.add(at);
                }
            }
        });
    }

    /**
     * A zero Z size selects a sphere that uses the X size as its radius; otherwise a box of the
     * full size is built. For example, X size 3, Z size 0 and approach 2 give a RadiusShape whose
     * approach zone reaches distance 5.
     */
    protected TriggerShape createShape( SpawnPosition pos, TriggerInfo info ) {
        // Snap the spawn position to an exact block location.
        Vec3i loc = pos.getLocation().floor();

        if( info.getZSize() == 0 )
            return new RadiusShape(loc, info.getXSize(), info.getApproachDistance());
        
        return new BoxShape(loc, info.getSize(), info.getApproachDistance());
    }

    /**
     * The cache finds or creates the pair's entity. Setting the component replaces any earlier
     * TriggerActive on it, so one entity carries the pair's latest state.
     */
    protected void updateTrigger( TriggerActive event ) {
        List<EntityId> pair = Arrays.asList(event.getActivator(), event.getTrigger());
        EntityId entity = triggerActiveEntities.getUnchecked(pair);
        if( log.isTraceEnabled() )
            log.trace("Updating trigger active:" + event + " for:" + entity);

        ed.setComponent(entity, event);
    }

    /**
     * Uses getIfPresent so a removal never creates an entity, and the filter for a pair no longer
     * cached; the cache entry is left in place.
     */
    protected void removeTrigger( EntityId activator, EntityId trigger ) {
        List<EntityId> pair = Arrays.asList(activator, trigger);
        EntityId entity = triggerActiveEntities.getIfPresent(pair);
        // Searches when the pair is not cached, for example after eviction.
        if( entity == null )
            entity = ed.findEntity(TriggerActive.filter(activator, trigger), TriggerActive.class);
        if( entity != null ) {
            ed.removeEntity(entity);
            if( log.isTraceEnabled() )
                log.trace("Removed TriggerActive entity:" + entity + " for:" + pair);
        } else {
            log.warn("Trying to remove trigger for:" + pair + " but no trigger entity exists");
        }
    }

    /**
     * Result of testing one location against a shape. Approaching means the location is within the
     * approach margin but not inside.
     */
    private enum TriggerHit {
        Approaching,
        Inside, 
        Outside;
    }

    /**
     * Base for trigger volumes. Subclasses set the affected tiles in their constructors, because
     * Trigger walks that array when indexing and unindexing.
     */
    private abstract class TriggerShape {

        private TileId[] affectedTiles;
        
        protected boolean debug;

        public TriggerShape() {
        }

        protected void setAffectedTiles( TileId[] affectedTiles ) {
            if( affectedTiles == null )
                throw new IllegalArgumentException("Affected tiles cannot be null");
            this.affectedTiles = affectedTiles;
        }

        public TileId[] getAffectedTiles() {
            return affectedTiles;
        }
        
        public abstract TriggerHit checkHit( Vec3i loc );        
    }

    /**
     * Sphere around a block position, compared by squared distances. For example, radius 3 and
     * approach 2 give radiusSq 9 and approachingSq 25. A location at squared distance 16 is then
     * Approaching, and one at 26 is Outside.
     */
    private class RadiusShape extends TriggerShape {
        private Vec3i pos;
        private int radiusSq;
        private int approachingSq;

        public RadiusShape( Vec3i pos, int radius, int approaching ) {
            this.pos = pos;
            this.radiusSq = radius * radius;
            this.approachingSq = radius+approaching;
            this.approachingSq *= this.approachingSq;
            
            // Compute the tiles affected.  We just slap a box out
            // and include all tiles in that box.  Doesn't matter if
            // they aren't included in the actual radius.
            Set<TileId> ids = new HashSet<>();
            // Only the four horizontal corners of the outer square are mapped to tiles, at the
            // centre's height. The set merges corners that share a tile.
            int r = radius + approaching;
            ids.add(TileId.fromWorld(pos.add(r, 0, r)));
            ids.add(TileId.fromWorld(pos.add(-r, 0, r)));
            ids.add(TileId.fromWorld(pos.add(r, 0, -r)));
            ids.add(TileId.fromWorld(pos.add(-r, 0, -r)));
            setAffectedTiles(ids.toArray(new TileId[0]));            
        }

        @Override
        public TriggerHit checkHit( Vec3i loc ) {
            // The distance is measured in 3D, while the tile corners above span only X and Z.
            double dSq = pos.distanceSq(loc);
            if( debug )
                log.info("shape pos:" + pos + " loc:" + loc + " distSq:" + dSq + " radiusSq:" + radiusSq);
            if( dSq <= radiusSq )
                return TriggerHit.Inside;
            if( dSq <= approachingSq )
                return TriggerHit.Approaching;
            return TriggerHit.Outside;
        }
    }

    /**
     * Axis-aligned box from pos to pos plus size, inclusive on both faces, with the approach
     * margin added on every side.
     */
    private class BoxShape extends TriggerShape {
        private Vec3i pos;
        private Vec3i size;
        private int approaching;

        public BoxShape( Vec3i pos, Vec3i size, int approaching ) {
            this.pos = pos;
            this.size = size;
            this.approaching = approaching;
            
            // Compute the tiles affected from the corners
            Set<TileId> ids = new HashSet<>();
            // Outer X/Z corners, margin included; corners in the same tile collapse in the set.
            ids.add(TileId.fromWorld(pos.add(-approaching, 0, -approaching)));
            ids.add(TileId.fromWorld(pos.add(size.x + approaching, 0, -approaching)));
            ids.add(TileId.fromWorld(pos.add(-approaching, 0, size.z + approaching)));
            ids.add(TileId.fromWorld(pos.add(size.x + approaching, 0, size.z + approaching))); 
            setAffectedTiles(ids.toArray(new TileId[0]));
        }

        @Override
        public TriggerHit checkHit( Vec3i loc ) {
            // The outer bounds are tested first, and failing any axis gives Outside. Inside the
            // outer bounds, failing any inner axis gives Approaching. For example, with pos
            // (0,0,0), size (4,2,4) and approach 1, location (5,1,2) is in the outer box but x=5
            // exceeds 4, so the result is Approaching.
            if( loc.x >= pos.x - approaching && loc.x <= pos.x + size.x + approaching ) {
                if( loc.y >= pos.y - approaching && loc.y <= pos.y + size.y + approaching ) {
                    if( loc.z >= pos.z - approaching && loc.z <= pos.z + size.z + approaching ) {
                        if( loc.x >= pos.x && loc.x <= pos.x + size.x ) {
                            if( loc.y >= pos.y && loc.y <= pos.y + size.y ) {
                                if( loc.z >= pos.z && loc.z <= pos.z + size.z ) {
                                    return TriggerHit.Inside;
                                }
                                return TriggerHit.Approaching;
                            }
                            return TriggerHit.Approaching;
                        }
                        return TriggerHit.Approaching;
                    }
                    return TriggerHit.Outside;
                }
                return TriggerHit.Outside;
            }
            return TriggerHit.Outside;  
        }
    }

    /**
     * Cached view of one trigger entity. The container calls updatePosition right after
     * construction, so pos, info and shape are set before any player check.
     */
    private class Trigger {
        private EntityId entityId;
        private Entity entity;
        private SpawnPosition pos;
        private TriggerInfo info;
        private TriggerShape shape;
        private String name;
        private OwnedBy ownedBy;
        private boolean debug;

        public Trigger( Entity entity ) {
            this.entityId = entity.getId();
            this.entity = entity;
        }

        /**
         * A null target means visible to every player; otherwise only the entity with the same
         * long id sees it.
         */
        public boolean isVisibleTo( EntityId entityId ) {
            if( info.getVisibleTo() == null )
                return true;
            return info.getVisibleTo().getId() == entityId.getId();
        }
        
        public void updatePosition() {
            // Unindex from the old shape's tiles first, because a moved or resized trigger may
            // cover different tiles.
            clearFromIndex();
        
            this.pos = entity.get(SpawnPosition.class);
            this.info = entity.get(TriggerInfo.class);
            this.shape = createShape(pos, info);
            this.shape.debug = debug;
            
            StructureInfo si = ed.getComponent(entity.getId(), StructureInfo.class);
            // The name is used only in logs. It is the factory name, else the type name, with the
            // Name and owner appended when present.
            name = si != null ? si.getFactory(ed) : null;
            if( name == null ) { 
                ObjectTypeInfo type = ed.getComponent(entity.getId(), ObjectTypeInfo.class);
                if( type != null )
                    name = type.getTypeName(ed);                
            }

            Name nameComponent = ed.getComponent(entity.getId(), Name.class);
            if( nameComponent != null ) {
                name = name + " name:" + nameComponent.getName();
            }
            
            this.ownedBy = ed.getComponent(entity.getId(), OwnedBy.class);
            if( this.ownedBy != null ) {
                name = name + " ownedBy:" + ownedBy.getOwner();
            }
            
            if( debug )
                log.info("indexing:" + this);
            for( TileId id : shape.getAffectedTiles() ) {
                if( debug )
                    log.info("Adding it to tile:" + id + " " + id.getWorld(null));
                triggerIndex.put(id, this);
            }
        }

        /**
         * Before the first updatePosition there is no shape, so nothing is indexed.
         */
        protected void clearFromIndex() {
            if( shape == null )
                return;
            for( TileId id : shape.getAffectedTiles() ) {
                triggerIndex.remove(id, this);
            }
        }

        public void release() {
            clearFromIndex();
        }

        @Override
        public String toString() {
            return "Trigger[" + entity.getId() + "(" + name + ")]";
        }
    }

    /**
     * One tile kept live by nearby players. useCount is the number of player neighbourhoods
     * covering it, and the container runs only while the count is above zero.
     */
    private class ActiveTile {
        private TileId tileId;
        private int useCount;
        private TriggerContainer triggers;

        public ActiveTile( TileId tileId ) {
            this.tileId = tileId;
            this.triggers = new TriggerContainer(tileId, ed);
        }

        /**
         * Starting on the step from 0 to 1, and stopping on the step from 1 to 0, means the
         * container runs once however many players share the tile.
         */
        public void activate() {
            useCount++;
            if( useCount == 1 ) {
                log.info("starting trigger container for:" + tileId);
                this.triggers.start();
            } 
        }

        public void deactivate() {
            useCount--;
            if( useCount == 0 ) {
                log.info("stopping trigger container for:" + tileId);
                this.triggers.stop();
            }
        }

        public void update() {
            if( useCount > 0 )
                this.triggers.update();
        }
    }

    /**
     * Per-player state: last block location, current tile, and the triggers it was inside or
     * approaching at the previous check.
     */
    private class Player {

        private EntityId entityId;
        private BodyPosition pos;
        private Vec3i loc;
        private TileId tileId;
        private Set<Trigger> inside = new HashSet<>();
        private Set<Trigger> approaching = new HashSet<>();        

        public Player( Entity entity ) {
            this.entityId = entity.getId();
            this.pos = entity.get(BodyPosition.class);
        }

        /**
         * Null or unchanged tiles return early, so use counts change only when the player crosses
         * a tile boundary.
         */
        protected void updateTileId( TileId tileId ) {
            if( tileId == null )
                return;

            if( this.tileId != null && this.tileId.getId() == tileId.getId() )
                return;

            TileId oldTileId = this.tileId;
            this.tileId = tileId;

            // Activate the new neighborhood before releasing the old one
            // so that shared tiles stay active.
            activateTile(tileId);

            // The first call has no previous tile, so it only activates.
            if( oldTileId != null )
                deactivateTile(oldTileId);
        }

        /**
         * Skips when the body has no location yet or the floored block location is unchanged. The
         * tile id is taken from the unfloored coordinates.
         */
        public void update() {
            Vec3d loc = pos.getLastLocation();
            if( loc == null )
                return;
             
            Vec3i newLoc = loc.floor();
            if( newLoc.equals(this.loc) )
                return;
                
            this.loc = newLoc;
            updateTileId( TileId.fromWorld(loc.x, loc.y, loc.z) );                
        }

        public void checkTriggers() {
            // Rebuilds the hit sets from scratch. Each trigger hit now is removed from the
            // previous sets, so whatever remains there afterwards has stopped hitting. Events fire
            // only on change; for example, a trigger inside last time and inside now sends
            // nothing.
            Set<Trigger> newInside = new HashSet<>();
            Set<Trigger> newApproaching = new HashSet<>();
            
            // Check the triggers in this tile
            for( Trigger trigger : triggerIndex.get(tileId) ) {
                boolean debug = trigger.debug;
                if( !trigger.isVisibleTo(entityId) ) {
                    if( debug )
                        log.info("Trigger:" + trigger + " is not visible to:" + entityId);
                    continue;
                }
                TriggerHit hit = trigger.shape.checkHit(loc);
                if( debug )
                    log.info("Checking trigger:" + trigger + "  hit:" + hit);
                boolean isInside = hit == TriggerHit.Inside;
                boolean isApproaching = hit == TriggerHit.Approaching;
                
                // If we're inside then we will also be approaching
                if( isInside && trigger.info.getApproachDistance() > 0 )
                    isApproaching = true;                
                
                if( isApproaching ) {
                    newApproaching.add(trigger);
                    if( !approaching.remove(trigger) ) {
                        log.info("TRIGGER: Approaching:" + trigger);
                        updateTrigger( new TriggerActive(entityId, trigger.entityId, TriggerActive.Type.Approaching));
                    }
                }
                if( isInside ) {
                    newInside.add(trigger);
                    // Was not inside last time
                    if( !inside.remove(trigger) ) {
                        log.info("TRIGGER: Entering:" + trigger);
                        updateTrigger( new TriggerActive(entityId, trigger.entityId, TriggerActive.Type.Entered));
                    }
                    
                } 
            }
            
            // Anything left over is no longer hit
            for( Trigger trigger : inside ) { // left over inside
                log.info("TRIGGER: Exiting:" + trigger);
                updateTrigger( new TriggerActive(entityId, trigger.entityId, TriggerActive.Type.Exited));

                // If it was inside and there was no approaching part then
                // exiting also means leaving
                if( trigger.info.getApproachDistance() <= 0 ) {
                    log.info("TRIGGER: Removing because exit is also leaving:" + trigger);
                    removeTrigger(entityId, trigger.entityId);
                }
            }
            // Leaving the approach zone ends the pair: its TriggerActive entity is deleted rather
            // than given a new state.
            for( Trigger trigger : approaching ) { // left over approaching
                log.info("TRIGGER: Leaving:" + trigger);
                removeTrigger(entityId, trigger.entityId);
            }
            // The new sets become the baseline for the next check.
            inside = newInside;
            approaching = newApproaching;
        }

        /**
         * Runs when the player entity leaves the container. It frees the player's tile
         * neighbourhood and sends the same exit and leave results as if every hit ended at once.
         */
        public void release() {
            if( tileId != null )
                deactivateTile(tileId);

            for( Trigger trigger : inside ) { // left over inside
                log.info("TRIGGER: release() Exiting:" + trigger);
                updateTrigger( new TriggerActive(entityId, trigger.entityId, TriggerActive.Type.Exited));

                // If it was inside and there was no approaching part then
                // exiting also means leaving
                if( trigger.info.getApproachDistance() <= 0 ) {
                    log.info("TRIGGER: release() Removing because exit is also leaving:" + trigger);
                    removeTrigger(entityId, trigger.entityId);
                }
            }
            for( Trigger trigger : approaching ) { // left over approaching
                log.info("TRIGGER: release() Leaving:" + trigger);
                removeTrigger(entityId, trigger.entityId);
            }
            inside.clear();
            approaching.clear();
        }
    }

    /**
     * Watches entities with type, body position and shape whose type is PlayerCharacter. Removing
     * one releases its tiles and trigger pairs.
     */
    private class PlayerContainer extends EntityContainer<Player> {

        public PlayerContainer( EntityData ed ) {
            super(ed, ObjectTypeInfo.class, BodyPosition.class, ShapeInfo.class );
            setFilter( ObjectTypeInfo.typeFilter("PlayerCharacter", ed) );
        }

        @Override
        public Player[] getArray() {
            return super.getArray();
        }

        @Override
        protected Player addObject( Entity e ) {
            log.info("addObject(" + e.getId() + ")");
            Player player = new Player(e);
            updateObject(player, e);
            return player;
        }

        @Override
        protected void updateObject( Player player, Entity e ) {
            if( log.isTraceEnabled() )
                log.trace("updateObject(" + e.getId() + ")");
        }

        @Override
        protected void removeObject( Player player, Entity e ) {
            log.info("removeObject(" + e.getId() + ")");
            player.release();
        }
    }

    /**
     * Watches trigger entities with a spawn position, filtered by TriggerInfo.tileFilter for its
     * tile. The owning ActiveTile starts and stops it.
     */
    private class TriggerContainer extends EntityContainer<Trigger> {

        private TileId tileId;

        public TriggerContainer( TileId tileId, EntityData ed ) {
            super( ed, TriggerInfo.class, SpawnPosition.class );
            this.tileId = tileId;
            setFilter( TriggerInfo.tileFilter(tileId) );
        }

        @Override
        public Trigger[] getArray() {
            return super.getArray();
        }

        @Override
        protected Trigger addObject( Entity e ) {
            Trigger object = new Trigger(e);
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( Trigger object, Entity e ) {
            if( log.isTraceEnabled() )
                log.trace("updateTrigger(" + e + ")");

            // Let the object know its entity has changed so that
            // it can fully refresh itself.
            object.updatePosition();
        }

        @Override
        protected void removeObject( Trigger object, Entity e ) {
            if( log.isTraceEnabled() )
                log.trace("removeTrigger(" + e + ")");

            // Let the object safely release its resources
            object.release();
        }
    }
}
