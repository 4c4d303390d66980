/*
 * Keeps a reference count per encounter entity, driven by which encounter triggers sit in
 * currently active zones. Zone activation callbacks are spooled through gameActions, and the
 * spooled calls update the active zone set and mark the entity filter stale. The next update
 * rebuilds the filter before refreshing the trigger container. Each trigger entity that matches
 * the filter gets a Trigger, which acquires the encounter it names and releases it when the entity
 * leaves the container. The first acquire of an encounter runs its activateEncounter action, and
 * the release that brings the count to zero runs deactivateEncounter.
 */
package zenratia.sim.ai;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import zenratia.es.EncounterTrigger;
import zenratia.sim.GameActionSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Monitors the activation zones for mob encounters and
 *  triggers them as appropriate.
 *
 */
public class MobEncounterSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MobEncounterSystem.class);

    private EntityData ed;
    private AgentActivationSystem activationSystem;
    private ZoneObserver zoneObserver = new ZoneObserver();
    private GameActionSystem gameActions;
    /**
     * Encounters keyed by encounter entity id; an entry stays while triggers hold it and is
     * dropped once its count falls to zero or below.
     */
    private Map<EntityId,Encounter> encounterIndex = new HashMap<>();
    private EncounterTriggerContainer triggers;

    private Set<Long> activeZones = new HashSet<>();
    /**
     * Starts true so the first update builds a filter before the container's first refresh.
     */
    private boolean filterInvalid = true;

    // For asserts
    private Thread gameThread;

    public MobEncounterSystem() {
    }

    @Override
    protected void initialize() {
        ed = getSystem(EntityData.class, true);
        activationSystem = getSystem(AgentActivationSystem.class, true);
        activationSystem.addActivationZoneListener(zoneObserver);
        gameActions = getSystem(GameActionSystem.class, true);

        // Records the initializing thread; addActiveZone and removeActiveZone assert they run on
        // it.
        gameThread = Thread.currentThread();
    }

    @Override
    protected void terminate() {
        activationSystem.removeActivationZoneListener(zoneObserver);
    }

    @Override
    public void start() {
        triggers = new EncounterTriggerContainer(ed);
        triggers.start();
    }

    @Override
    public void update(SimTime time) {

        // Rebuilding before triggers.update makes the refresh use the current zone set, and
        // several zone changes in one frame cost only one rebuild.
        if( filterInvalid ) {
            recalculateFilter();
        }

        triggers.update();
    }

    @Override
    public void stop() {
        triggers.stop();
        triggers = null;
    }

    /**
     * With create false this returns null for an unknown id; with create true it builds and
     * indexes a new Encounter, whose constructor checks validity.
     */
    protected Encounter getEncounter( EntityId entityId, boolean create ) {
        Encounter result = encounterIndex.get(entityId);
        if( result == null && create ) {
            result = new Encounter(entityId);
            encounterIndex.put(entityId, result);
        }
        return result;
    }

    protected Encounter acquireEncounter( EntityId entityId ) {
        Encounter encounter = getEncounter(entityId, true);
        encounter.acquire();
        return encounter;
    }

    /**
     * Unknown ids are ignored. Dropping the entry means a later acquire builds a fresh Encounter,
     * which repeats the validity check and runs activation again.
     */
    protected void releaseEncounter( EntityId entityId ) {
        Encounter encounter = encounterIndex.get(entityId);
        if( encounter == null ) {
            return;
        }
        if( encounter.release() ) {
            encounterIndex.remove(entityId);
        }
    }

    protected void addActiveZone( long zoneId ) {
        if( log.isTraceEnabled() ) {
            log.trace("activateZone(" + zoneId + ")");
        }
        assert Thread.currentThread() == gameThread;
        // add returns false for a zone that is already active, so a duplicate activation does not
        // force a rebuild.
        if( activeZones.add(zoneId) ) {
            filterInvalid = true;
        }
    }

    protected void removeActiveZone( long zoneId ) {
        if( log.isTraceEnabled() ) {
            log.trace("deactivateZone(" + zoneId + ")");
        }
        assert Thread.currentThread() == gameThread;
        if( activeZones.remove(zoneId) ) {
            filterInvalid = true;
        }
    }

    protected void recalculateFilter() {
        if( log.isTraceEnabled() ) {
            log.trace("recalculateFilter() zone count:" + activeZones.size());
        }

        filterInvalid = false;
        if( activeZones.isEmpty() ) {
            // A trigger can't be in two zones at once, so this matches nothing
            ComponentFilter<EncounterTrigger> f1 = EncounterTrigger.zoneFilter(1L);
            ComponentFilter<EncounterTrigger> f2 = EncounterTrigger.zoneFilter(0L);
            triggers.setFilter(Filters.and(EncounterTrigger.class, f1, f2));
            return;
        }

        // One zone filter per active zone, OR'd together; with zones {3, 7} a trigger matches if
        // its zone is 3 or 7, whatever order the set yields them in.
        ComponentFilter<EncounterTrigger>[] filterArray = new ComponentFilter[activeZones.size()];
        int index = 0;
        for( Long zoneId : activeZones ) {
            filterArray[index++] = EncounterTrigger.zoneFilter(zoneId);
        }
        triggers.setFilter(Filters.or(EncounterTrigger.class, filterArray));
    }

    /**
     * Holds the entities with an EncounterTrigger that pass the filter set in recalculateFilter,
     * mapping each to a Trigger.
     */
    private class EncounterTriggerContainer extends EntityContainer<Trigger> {

        public EncounterTriggerContainer( EntityData ed ) {
            super(ed, EncounterTrigger.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        protected Trigger addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("addTrigger(" + e + ")");
            }

            // Updating right away makes the Trigger acquire its encounter as soon as the entity
            // enters the container.
            Trigger trigger = new Trigger(e);
            updateObject(trigger, e);
            return trigger;
        }

        @Override
        protected void updateObject( Trigger object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("updateTrigger(" + object + ", " + e + ")");
            }

            object.update();
        }

        @Override
        protected void removeObject( Trigger object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("removeTrigger(" + object + ", " + e + ")");
            }
            // Gives back the encounter this trigger held when its entity leaves the container.
            object.release();
        }
    }

    private class Encounter {
        private EntityId entityId;
        private int useCount;
        private boolean valid;

        public Encounter(  EntityId entityId ) {
            this.entityId = entityId;
            // Valid only if the entity's game action type defines activateEncounter; invalid
            // encounters are still counted but run no actions.
            valid = gameActions.getType(entityId).findAction("activateEncounter")!= null;
            if( !valid ) {
                log.warn("Encounter entity:" + entityId + " is not a valid encounter type:" + gameActions.getType(entityId));
            }
        }

        public void acquire() {
            if( log.isTraceEnabled() ) {
                log.trace("acquire():" + entityId);
            }
            useCount++;
            // Only the step from 0 to 1 activates; with two triggers on one encounter, the first
            // acquire activates it and the second only raises the count to 2.
            if( useCount == 1 && valid ) {
                gameActions.runAction(entityId, "activateEncounter");
            }
        }

        public boolean release() {
            if( log.isTraceEnabled() ) {
                log.trace("release():" + entityId);
            }
            useCount--;
            if( useCount < 0 ) {
                log.warn("Use count went below 0 for:" + entityId);
            }
            // Only a count of exactly 0 deactivates, but returning true for any count at or below
            // 0 lets releaseEncounter drop the entry even after it went negative.
            if( useCount == 0 && valid ) {
                gameActions.runAction(entityId, "deactivateEncounter");
            }
            return useCount <= 0;
        }
    }

    private class ZoneObserver implements ActivationZoneListener {

        public ZoneObserver() {
        }

        @Override
        public void activateZone( long zoneId ) {
            // Hands the change to gameActions.spool instead of touching activeZones here, since
            // addActiveZone asserts it runs on the thread recorded in initialize.
            gameActions.spool(()->addActiveZone(zoneId));
        }

        @Override
        public void deactivateZone( long zoneId ) {
            gameActions.spool(()->removeActiveZone(zoneId));
        }
    }

    private class Trigger {
        private Entity entity;
        private EncounterTrigger lastTrigger;
        private Encounter encounter;

        public Trigger( Entity entity ) {
            this.entity = entity;
        }

        /**
         * Acts only when the component differs from the last one seen. The old encounter is
         * released before the new one is acquired, so moving a trigger between encounters keeps
         * both counts right. A null component only releases.
         */
        public void update() {
            EncounterTrigger t = entity.get(EncounterTrigger.class);
            if( Objects.equals(t, lastTrigger) ) {
                return;
            }
            if( lastTrigger != null ) {
                releaseEncounter(lastTrigger.getEncounterId());
            }
            lastTrigger = t;
            if( lastTrigger != null ) {
                encounter = acquireEncounter(lastTrigger.getEncounterId());
            }
        }

        /**
         * Releases the last acquired encounter id; lastTrigger is left as it was.
         */
        public void release() {
            if( lastTrigger != null ) {
                releaseEncounter(lastTrigger.getEncounterId());
            }
        }
    }
}
