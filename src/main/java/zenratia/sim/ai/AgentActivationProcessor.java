/*
 * Keeps agents near players at the high activity level, on an iteration thread. Each pass updates
 * the players; a column change acquires the columns within xzRadius and releases those left
 * behind. Zones are reference counted, and a zone's first acquire or last release marks the agent
 * filter stale and notifies listeners. The filter is then rebuilt from the active zones before the
 * agent container updates, raising entering agents to LEVEL_HIGH and setting leaving ones to
 * LEVEL_PASSIVE. onStart must run before any iteration, as it builds both containers.
 */
package zenratia.sim.ai;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;
import com.simsilica.thread.IterationProcessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import zenratia.GameConstants;
import zenratia.es.AgentType;
import zenratia.es.ObjectTypeInfo;
import zenratia.sim.GameActionSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentActivationProcessor implements IterationProcessor {
    static Logger log = LoggerFactory.getLogger(AgentActivationProcessor.class);
    
    private EntityData ed;
    
    private PlayerContainer players;
    /**
     * Counters are AtomicIntegers so getDiagnostics can read them from any thread.
     */
    private AtomicInteger activePlayers = new AtomicInteger();
    
    private AgentContainer agents;
    private AtomicInteger activeAgents = new AtomicInteger();
    
    private boolean filterInvalid = true;
    /**
     * Neighbor radius handed to ColumnId.visitNeighbors when a player changes column.
     */
    private int xzRadius = GameConstants.ZONE_RADIUS.x + 1;
    /**
     * Holds only zones with at least one user, since release removes an entry once its count
     * reaches zero, so its size is the active zone count.
     */
    private Map<ColumnId, Zone> zoneIndex = new HashMap<>();        
    private AtomicInteger activeZones = new AtomicInteger();
    private GameActionSystem gameActions;
    
    private List<ActivationZoneListener> listeners;
    
    public AgentActivationProcessor( EntityData ed, GameActionSystem gameActions, 
                                     List<ActivationZoneListener> listeners ) {
        this.ed = ed;
        this.gameActions = gameActions;
        this.listeners = listeners;
    }
    
    public String getDiagnostics() {
        return String.format( "active players:%d, active zones:%d, active agents:%d", activePlayers.get(), activeZones.get(), activeAgents.get() );
    }
    
    protected void runAction( String action, Object... args ) {
        log.info("runAction(" + action + " " + Arrays.asList(args) + ")");
        try {
            gameActions.spoolWorldAction(action, args);
        } catch( RuntimeException e ) {
            log.error("Error running:" + action + " with:" + Arrays.asList(args), e);
        }
    }
   
    @Override
    public void onStart() {
        // Containers live only between onStart and onStop; onStop drops them, so a later onStart
        // builds fresh ones.
        this.players = new PlayerContainer(ed);
        players.start();
        
        this.agents = new AgentContainer(ed);
        // Without a filter the first fill would take every agent in the world to level 0
        resetZoneFilter();
        agents.start();
    }

    @Override
    public void onIterate() {
        try {
            // A RuntimeException is logged here and not rethrown, so one failed pass does not
            // escape onIterate.
            iterate();
        } catch( RuntimeException e ) {
            log.error( "Error during iteration", e );
        }
    }

    @Override
    public void onStop() {
        players.stop();
        players = null;
        
        agents.stop();
        agents = null;
    }
    
    /**
     * Order matters: player moves change the zone set, the filter is rebuilt from it, and only
     * then do agents update, so agent levels follow this pass's zones.
     */
    protected void iterate() {
        if( players.update() ) {
            activePlayers.set(players.size());
        }
        for( Player p : players.getArray() ) {
            p.update();
        }
        
        if( filterInvalid ) {
            resetZoneFilter();
            activeZones.set(zoneIndex.size());
        }
        
        if( agents.update() ) {
            activeAgents.set(agents.size());
        }
    }
    
    protected void resetZoneFilter() {
        filterInvalid = false;
        if( zoneIndex.isEmpty() ) {
            // Set the agent filter to match nothing really...
            agents.setFilter(Filters.and(SpawnPosition.class, 
                                         SpawnPosition.binFilter(0), 
                                         SpawnPosition.binFilter(1)));        
            return;
        }
        
        // One bin filter per active column, ORed together: two active columns yield an OR of two
        // SpawnPosition bin filters.
        ComponentFilter[] zoneFilters = new ComponentFilter[zoneIndex.size()];
        int index = 0;
        for( ColumnId id : zoneIndex.keySet() ) {
            zoneFilters[index++] = SpawnPosition.binFilter(id.getId());        
        }
        agents.setFilter(Filters.or(SpawnPosition.class, zoneFilters));
    }
    
    protected Zone getZone( ColumnId columnId, boolean create ) {
        Zone result = zoneIndex.get(columnId);
        if( result == null && create ) {        
            result = new Zone(columnId);
            zoneIndex.put(columnId, result);
        }
        return result;
    }
    
    protected void acquireZone( ColumnId columnId ) {        
        if( log.isTraceEnabled() ) {
            log.trace("acquireZone(" + columnId + ")");
        }
        Zone zone = getZone(columnId, true);
        // Overlapping players share zones: a second player in range only raises the count to 2, so
        // no filter rebuild or event happens.
        if( zone.acquire() ) {
            // First user of this zone
            filterInvalid = true;
            
            fireActivateZone(columnId);            
        }
    }
    
    protected void releaseZone( ColumnId columnId ) {    
        if( log.isTraceEnabled() ) {
            log.trace("releaseZone(" + columnId + ")");
        }
        Zone zone = getZone(columnId, false);
        // A release for a column never acquired, or already removed, is logged and ignored.
        if( zone == null ) { 
            // Strange...
            log.warn("deactivating non-existent zone:" + columnId);
            return;
        }
        // Only the last release removes the zone: a count going from 2 to 1 keeps it active, while
        // 1 to 0 removes it, rebuilds the filter and notifies.
        if( zone.release() ) {
            zoneIndex.remove(columnId);
            filterInvalid = true;            
            
            fireDeactivateZone(columnId);            
        }
    } 
    
    protected void fireActivateZone( ColumnId columnId ) {
        // Listeners run synchronously on the iteration thread and receive the raw long id of the
        // column.
        for( ActivationZoneListener l : listeners ) {
            l.activateZone( columnId.getId() );
        }
    }    
    
    protected void fireDeactivateZone( ColumnId columnId ) {
        for( ActivationZoneListener l : listeners ) {
            l.deactivateZone( columnId.getId() );
        }
    }    
    
    /**
     * Reference count for one column; acquire reports the 0→1 transition and release reports
     * reaching zero or below.
     */
    private class Zone {
        private ColumnId id;
        private int useCount = 0;
        
        public Zone( ColumnId id ) {
            this.id = id;
        }
        
        public boolean acquire() {
            useCount++;
            return useCount == 1;
        }
        
        public boolean release() {
            useCount--;
            return useCount <= 0;
        }        
    }
    
    /**
     * Tracks entities with AgentType and SpawnPosition, narrowed by the zone filter, so agents are
     * added and removed as the filter changes or as they gain or lose those components.
     */
    private class AgentContainer extends EntityContainer<AgentType> {

        public AgentContainer( EntityData ed ) {       
            super( ed, AgentType.class, SpawnPosition.class );
        }
        
        @Override
        public void setFilter( ComponentFilter filter ) {
            if( log.isTraceEnabled() ) { 
                log.trace( "AgentContainer.setFilter(" + filter + ")" );
            }
            super.setFilter(filter);
        }
        
        @Override
        protected AgentType addObject( Entity e ) {
            log.info( "AgentContainer.addObject(" + e.getId() + ")" );
            AgentType type = e.get(AgentType.class);
            // Raises the agent to LEVEL_HIGH unless it already is; the returned value is the type
            // read before that change.
            if( type.getLevel() != AgentType.LEVEL_HIGH ) {
                e.set( type.changeLevel(AgentType.LEVEL_HIGH) );
            }
            return type;
        }
    
        @Override
        protected void updateObject( AgentType type, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("updateObject(" + e + ")");
            }
        }

        @Override
        protected void removeObject( AgentType type, Entity e ) {
            log.info( "AgentContainer.removeObject(" + e.getId() + ")" );
                        
            // If the entity still has its type then set it back to passive
            AgentType current = ed.getComponent(e.getId(), AgentType.class);
            if( current != null ) {            
                ed.setComponent( e.getId(), current.changeLevel( AgentType.LEVEL_PASSIVE ) );
            } 
        }
    }
    
    /**
     * Per-player zone bookkeeping: the body position, the last integer cell and column seen, and
     * the set of columns this player currently holds acquired.
     */
    private class Player {
        private EntityId entityId;
        private BodyPosition pos;
        private Vec3i loc;
        private ColumnId columnId;
        private Set<ColumnId> zoneIds = new HashSet<>();
        
        public Player( Entity entity ) {
            this.entityId = entity.getId();
            this.pos = entity.get(BodyPosition.class);
        }
        
        protected void updateColumnId( ColumnId columnId ) {
            if( columnId == null ) {
                return;
            }
           
            // Compares numeric ids, so a move within the same column leaves zones untouched.
            if( this.columnId != null 
                && this.columnId.getId() == columnId.getId() ) {
                // Nothing to do actually
                return;
            }
            ColumnId oldColumnId = this.columnId;
            this.columnId = columnId;
            log.info( "updateColumnId(" + columnId + ")");
            
            Set<ColumnId> newZones = new HashSet<>();
            // Visiting removes each still-in-range column from the old set and acquires only new
            // ones; whatever remains afterwards is out of range and is released. Moving one column
            // over thus acquires the newly reached edge and releases the edge left behind.
            columnId.visitNeighbors(xzRadius, neighbor->{
                newZones.add(neighbor);
                if( !zoneIds.remove(neighbor) ) {
                    // Need to acquire it
                    acquireZone(neighbor);
                }
            });
            
            // Any that we didn't touch need to be freed
            for( ColumnId id : zoneIds ) {
                releaseZone(id);
            }
            
            this.zoneIds = newZones;
        }
        
        public void update() {
            Vec3d loc = pos.getLastLocation();
            // No position yet means no column, so the player holds no zones until one appears.
            if( loc == null ) {
                return;
            }
            Vec3i newLoc = loc.floor();
            // Flooring to whole cells limits the column lookup to moves that cross a cell
            // boundary; for example 3.2 and 3.9 both floor to 3.
            if( newLoc.equals(this.loc) ) {
                return;
            }
            
            this.loc = newLoc;
            updateColumnId( ColumnId.fromWorld(loc.x, loc.y, loc.z) );
        }
        
        public void release() {
            for( ColumnId columnId : zoneIds ) {
                releaseZone(columnId);
            }
        }
    }
    
    private class PlayerContainer extends EntityContainer<Player> {

        public PlayerContainer( EntityData ed ) {
            super( ed, ObjectTypeInfo.class, BodyPosition.class, ShapeInfo.class );
            setFilter( ObjectTypeInfo.typeFilter("PlayerCharacter", ed) );
        }
        
        @Override
        public Player[] getArray() {
            return super.getArray();
        }

        @Override
        protected Player addObject( Entity e ) {
            log.info( "PlayerContainer.addObject(" + e.getId() + ")" );
            // A new player acquires no zones here; its first update in iterate computes its column
            // and acquires them.
            Player player = new Player(e);
            updateObject(player, e);
            return player;
        }

        @Override
        protected void updateObject( Player player, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("updateObject(" + e + ")");
            }
        }

        @Override
        protected void removeObject( Player player, Entity e ) {
            log.info( "PlayerContainer.removeObject(" + e.getId() + ")" );
            player.release();
        }
    }
}
