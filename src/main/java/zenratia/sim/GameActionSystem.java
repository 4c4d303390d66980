/*
 * Runs named actions against entities and against the world entity, always executing them on the
 * game thread. initialize records the calling thread as the game thread and builds one action
 * environment around a world-entity activator. runAction and runWorldAction run at once when
 * called on that thread and otherwise enqueue onto the system manager. spoolAction and
 * spoolWorldAction instead add to a concurrent queue that update drains one entry at a time.
 * initialize must finish before any action method is used, because the environment, context and
 * thread are unset until then.
 */
package zenratia.sim;

import com.simsilica.action.ActionContext;
import com.simsilica.action.ActionEnvironment;
import com.simsilica.action.ObjectType;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptProvider;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameActionSystem extends AbstractGameSystem {
 
    static Logger log = LoggerFactory.getLogger(GameActionSystem.class);
 
    private EntityData ed;
    /**
     * Registry that supplies the action environment, each entity's object type and the world
     * entity's context.
     */
    private ObjectTypeRegistry<Activator, EntityId> objectTypes;
 
    // Right now there is one object type for when we are operating
    // on the world entity.
    private EntityId worldEntity;
    /**
     * Activator used for every action run through actionEnv; it represents the world entity rather
     * than a player.
     */
    private WorldActivator activator;
    private ActionEnvironment<Activator, EntityId> actionEnv;
    private ActionContext<Activator, EntityId> worldContext;
 
    /**
     * Until initialize sets this it is null, and Thread.currentThread() is never null, so early
     * run calls always take the enqueue path.
     */
    private Thread gameThread;
    /**
     * A concurrent queue, so any thread may add, while only update on the game thread removes
     * entries.
     */
    private ConcurrentLinkedQueue<Runnable> spool = new ConcurrentLinkedQueue<>();
 
    public GameActionSystem() {
    }
 
    public ObjectType<Activator, EntityId> getType( EntityId entityId ) {
        return objectTypes.getType(entityId);
    }
 
    public ActionEnvironment<Activator, EntityId> getWorldEnvironment() {
        return actionEnv;
    }
   
    /**
     * Unlike the spoolAction variants, this runnable is not wrapped, so an exception it throws
     * leaves update uncaught.
     */
    public void spool( Runnable r ) {
        spool.add(r);
    }
 
    public void runAction( EntityId target, String actionName, Object... parms ) {
        // Off the game thread, the action is queued to run on it
        if( Thread.currentThread() != gameThread ) {
            // The queued call runs later on the game thread, away from the caller, so failures are
            // caught and logged here rather than thrown.
            getManager().enqueue(()->{
                try {
                    actionEnv.runAction(target, actionName, parms);
                } catch( RuntimeException e ) {
                    log.error("Error running action:" + actionName + " on target:" + target + " with:" + Arrays.asList(parms), e);
                }
                return null;
            });
        } else {
            // Already on the game thread, so the action runs now and any RuntimeException reaches
            // the caller directly.
            actionEnv.runAction(target, actionName, parms );
        }
    }
 
    /**
     *  Runs a world action with optional parameters on the game thread.
     */
    public void runWorldAction( String actionName, Object... parms ) {
        if( Thread.currentThread() != gameThread ) {
            getManager().enqueue(()->{
                try {            
                    // World actions go through the world entity's context instead of naming a
                    // target entity.
                    worldContext.run(actionEnv, actionName, parms);
                } catch( RuntimeException e ) {
                    log.error("Error running world action:" + actionName + " with:" + Arrays.asList(parms), e);
                }
                return null;
            });
        } else {
            worldContext.run(actionEnv, actionName, parms);
        }
    }
 
    public void spoolAction( EntityId target, String actionName, Object... parms ) {
        // The try/catch keeps one failing spooled action from breaking the update call that runs
        // it.
        spool.add(()->{
            try {
                actionEnv.runAction(target, actionName, parms );
            } catch( RuntimeException e ) {
                log.error("Error running spooled action:" + actionName + " on target:" + target + " with:" + Arrays.asList(parms), e);
            }
        });
    }
 
    public void spoolWorldAction( String actionName, Object... parms ) {
        spool.add(()->{
            try {            
                worldContext.run(actionEnv, actionName, parms);
            } catch( RuntimeException e ) {
                log.error("Error running spooled world action:" + actionName + " with:" + Arrays.asList(parms), e);
            }
        });
    }
 
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        this.objectTypes = getSystem(ObjectTypeRegistry.class, true);
        // The world entity must be known before the activator and world context are built from it.
        this.worldEntity = getSystem(WorldManager.class, true).getWorldEntity();
        this.activator = new WorldActivator(worldEntity);
        this.actionEnv = objectTypes.createEnvironment(activator);
        this.worldContext = objectTypes.getContext(worldEntity);
        actionEnv.setPromptProvider(new WorldPrompts());
        // Whatever thread calls initialize is treated as the game thread by every run method.
        this.gameThread = Thread.currentThread();
    }
 
    protected void terminate() {
    }
 
    public void start() {
    }
 
    public void update( SimTime time ) {
        // Run one spooled request every update
        Runnable r = spool.poll();
        if( r != null ) {
            r.run();
        }
    }
 
    public void stop() {
    }
 
    /**
     * Supports only the id, component lookup and properties; every position, orientation and pick
     * method throws UnsupportedOperationException, so world actions must not call them.
     */
    private class WorldActivator implements Activator {
        private EntityId entityId;
        private Map<String, Object> vars = new HashMap<>();
       
        public WorldActivator( EntityId entityId ) {
            this.entityId = entityId;
        }
 
        public EntityId getId() {
            return entityId;
        }
 
        public Vec3d getEyePos() {
            throw new UnsupportedOperationException();
        }
 
        public Vec3d getPos() {
            throw new UnsupportedOperationException();
        }
 
        public Vec3d getLookDir() {
            throw new UnsupportedOperationException();
        }
 
        public Vec3d getDir() {
            throw new UnsupportedOperationException();
        }
 
        public Quatd getLookOrientation() {
            throw new UnsupportedOperationException();
        }
 
        public Quatd getOrientation() {
            throw new UnsupportedOperationException();
        }
 
        public Iterator<BlockIterator.Intersection> pick() {
            throw new UnsupportedOperationException();
        }
 
        public Iterator<BlockIterator.Intersection> pick( Rayd ray, double limit ) {
            throw new UnsupportedOperationException();
        }
 
        public <T extends EntityComponent> T getAt( Class<T> type ) {
            // Reads from the outer worldEntity, which is the same id passed to this activator's
            // constructor.
            return ed.getComponent(worldEntity, type);
        }
 
        public Object getProperty( String name ) {
            // Values live as long as this activator, so a property set by one action is still
            // returned to later actions using it.
            return vars.get(name);
        }
 
        public void setProperty( String name, Object newValue ) {
            vars.put(name, newValue);
        }
    }
 
    /**
     * No player sees these prompts, so they are only logged, and option lists are logged at warn
     * level.
     */
    private class WorldPrompts implements PromptProvider<Activator, EntityId> {
 
        public WorldPrompts() {
        }
 
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            log.info("showPrompt(" + target + ", " + type + ", " + prompt + ")");
        }
 
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            log.warn("showOptions(" + target + ", " + options + ")");
        }
 
        public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            log.warn("showOptions(" + target + ", " + options + ", " + closeOption + ")");
        }
    }
 
}
