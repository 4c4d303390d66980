/*
 * Turns TriggerActive component changes into named trigger actions, run in each activator's action
 * environment. A listener registered in initialize only queues matching changes. Update then
 * drains that queue in arrival order, and processChange maps each component's type to an action
 * name. The last component seen for each entity is kept, so deleting the component can still
 * produce the exit and leaving actions that were never posted.
 */
package zenratia.sim.trigger;

import com.simsilica.action.ActionEnvironment;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponentListener;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.es.TriggerActive;
import zenratia.sim.Activator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs all the actions associated with entering triggers, leaving triggers
 *  and approaching triggers.
 */
public class TriggerActionSystem extends AbstractGameSystem {
    static Logger log = LoggerFactory.getLogger( TriggerActionSystem.class );
    
    private ObservableEntityData ed;
    private EntityObserver entityObserver = new EntityObserver();
    /**
     * Keyed by activator entity; the map is the one the caller passed in, not a copy.
     */
    private Map<EntityId, ActionEnvironment<Activator, EntityId>> playerEnvs;
    /**
     * A concurrent queue lets the listener add changes from whatever thread reports them while
     * update drains it.
     */
    private ConcurrentLinkedQueue<EntityChange> pending = new ConcurrentLinkedQueue<EntityChange>();
    /**
     * Holds the last TriggerActive per entity, because a removal change carries no component to
     * say what was in progress.
     */
    private Map<EntityId,TriggerActive> lastComponents = new HashMap<EntityId,TriggerActive>();
    
    public TriggerActionSystem( Map<EntityId, ActionEnvironment<Activator, EntityId>> playerEnvs ) {
        this.playerEnvs = playerEnvs;
    }

    protected void initialize() {
        // The registered EntityData must be an ObservableEntityData, or this cast fails during
        // initialization.
        this.ed = (ObservableEntityData)getSystem(EntityData.class, true);
        
        ed.addEntityComponentListener(entityObserver);
    }

    protected void terminate() {
        ed.removeEntityComponentListener(entityObserver);
    }

    public void start() {
    }

    public void update( SimTime time ) {
        // All we have to do is process the pending list
        while( !pending.isEmpty() ) {
            // Changes added while draining are handled in this same pass, since the loop checks
            // for emptiness again each time.
            processChange(pending.poll());
        }
    }

    public void stop() {
    }
    
    protected void runAction( EntityId activator, String action, EntityId trigger ) {
        ActionEnvironment<Activator, EntityId> env = playerEnvs.get(activator);
        if( env == null ) {
            log.error("No action environment for:" + activator);
            return;
        }
        log.info("TRIGGER: " + activator + " " + action + " " + trigger);
        
        // The trigger entity is passed as the action's single argument.
        env.runAction( activator, action, new Object[] { trigger } );
    }

    protected void processChange( EntityChange change ) {
        log.info("change:" + change);
        if( change.getComponent() == null ) {
            // Deletion.  The problem we have here is that if there is
            // no Exited term then we won't know that we exited the
            // TriggerActive without extra bookkeeping.  So we'll assume
            // the caller didn't cleanup properly.
            TriggerActive last = lastComponents.remove(change.getEntityId());
            // No earlier component was recorded for this entity, so there is nothing to close out.
            if( last == null ) {
                return;
            }
            // Removal after Entered replays exit and leaving, and after anything else only
            // leaving is run.
            switch( last.getType() ) {
                case Entered:
                    log.warn("TriggerActive entity:" + change.getEntityId() + " was removed with no exit events, last event:" + last);
                    // These will appear backwards to the caller if we
                    // explicitly exited.
                    runAction(last.getActivator(), "onExitedTrigger", last.getTrigger());
                    runAction(last.getActivator(), "onLeavingTrigger", last.getTrigger());
                    break;
                default:
                    runAction(last.getActivator(), "onLeavingTrigger", last.getTrigger());
                    break;
            }
            return;
        }
        TriggerActive active = (TriggerActive)change.getComponent();
        // Recorded before dispatch, so even an unknown type counts as the last state, and a later
        // removal runs onLeavingTrigger for it.
        lastComponents.put(change.getEntityId(), active);
        switch( active.getType() ) {
            case Entered:
                runAction(active.getActivator(), "onEnteredTrigger", active.getTrigger());
                break;
            case Exited:
                runAction(active.getActivator(), "onExitedTrigger", active.getTrigger());
                break;
            case Approaching:
                runAction(active.getActivator(), "onApproachingTrigger", active.getTrigger());
                break;
            default:
                log.warn("Unknown trigger active type:" + active.getType());
        }
    }
    
    private class EntityObserver implements EntityComponentListener {

        @Override
        public void componentChange( EntityChange change ) {
            // Only TriggerActive changes are queued; every other component type is ignored here.
            if( TriggerActive.class == change.getComponentType() )
                pending.add(change);
        }
    }
}
