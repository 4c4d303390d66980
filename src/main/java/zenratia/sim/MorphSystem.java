/*
 * Applies Morph components to physics body shapes: each Morph names a target entity, and its verb
 * string and mix are pushed into that target body's AssemblyShape. Morph changes arrive through an
 * entity component listener, are queued, and are drained in update(), so body changes happen
 * inside this system's own update loop. When the physics bin manager loads a rigid or static body,
 * every existing Morph matched for that entity is applied, so morphs set while the body was
 * unloaded still take effect. The body listener is attached in initialize and removed in
 * terminate; the component listener is attached in start and removed in stop.
 */
package zenratia.sim;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponentListener;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.ObjectStatusAdapter;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.StaticBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.assembly.AssemblyShape;
import zenratia.es.Morph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MorphSystem.class);

    private ObservableEntityData ed;
    private MPhysSystem<MBlockShape> physics;
    private PhysicsSpace<EntityId, MBlockShape> space;
    private EntityChangeObserver entityListener = new EntityChangeObserver();
    private BodyStatusObserver bodyListener = new BodyStatusObserver();

    /**
     * Queue shared between the listener, which adds to it, and update(), which drains it.
     */
    private ConcurrentLinkedQueue<EntityChange> changes = new ConcurrentLinkedQueue<EntityChange>();

    public MorphSystem() {
    }

   @Override
    protected void initialize() {
        // The cast requires the EntityData to be observable, because start() registers a component
        // listener on it.
        this.ed = (ObservableEntityData)getSystem(EntityData.class, true);
        this.physics = getSystem(MPhysSystem.class, true);
        space = physics.getPhysicsSpace();
        
        // Registered here and removed in terminate(), so body load events reach bodyLoaded() for
        // the life of the system.
        getSystem(MPhysSystem.class).getBinEntityManager().addObjectStatusListener(bodyListener);
    }

    @Override
    protected void terminate() {
        physics.getBinEntityManager().removeObjectStatusListener(bodyListener);
    }

    @Override
    public void start() {
        ed.addEntityComponentListener(entityListener);
    }

    @Override
    public void update(SimTime time) {
        EntityChange change = null;
        // Drains all queued changes in arrival order, so the last mix queued for a morph is the
        // one left on the body.
        while( (change = changes.poll()) != null ) {
            // The listener queues only Morph changes; this check also guards the cast below.
            if( change.getComponentType() == Morph.class ) {
                Morph morph = (Morph)change.getComponent();
                // A null component in a change means the Morph was removed from that entity.
                if( morph == null ) {
                    // Else removed
                    removeMorph(change.getEntityId());
                    continue;
                }
                updateMorph(change.getEntityId(), morph);
            }
        }
    }

    @Override
    public void stop() {
        ed.removeEntityComponentListener(entityListener);
    }
 
    protected AbstractBody<EntityId, MBlockShape> getBody( EntityId entity ) {
        // Rigid bodies are looked up first, and a static body only if no rigid body is loaded for
        // the id; null means neither is loaded.
        AbstractBody<EntityId, MBlockShape> result = space.getBinIndex().getRigidBody(entity);
        if( result != null )
            return result;
        result = space.getBinIndex().getStaticBody(entity);
        return result;
    } 
 
    protected void updateMorph( EntityId entity, Morph morph ) {
        if( log.isDebugEnabled() )
            log.debug("updateMorph(" + entity + ", " + morph + ")");
            
        // The lookup uses the morph's target rather than the entity carrying the Morph; if that
        // body isn't loaded, nothing is applied here and bodyLoaded applies it later.
        AbstractBody<EntityId, MBlockShape> body = getBody(morph.getTarget());
        if( body != null ) {
            applyMorph(body, morph);
        }        
    }
 
    protected void removeMorph( EntityId entity ) {
        if( log.isDebugEnabled() )
            log.debug("removeMorph(" + entity + ")");
            
        // Removed morphs are not reverted on the body
    }

    protected void applyMorph( AbstractBody<EntityId, MBlockShape> body, Morph morph ) {
        if( log.isDebugEnabled() )
            log.debug("applyMorph(" + body.id + ", " + morph + ")");
            
        // Only AssemblyShape bodies take named mixes; any other shape is logged and skipped.
        if( !(body.shape instanceof AssemblyShape) ) {
            log.warn("Morph for object without a joints:" + body.id);
            return;
        }
        String verb = morph.getVerbString(ed);            
        ((AssemblyShape)body.shape).setMix(verb, morph.getMix());
    }

    protected void bodyLoaded( EntityId entity, AbstractBody<EntityId, MBlockShape> body ) {
        // For all of the morph components for this entity, apply them 
        // to the body.
        ComponentFilter<Morph> filter = Morph.filter(entity);
        // Each matching Morph is read fresh from the entity data, so the current mix is applied
        // rather than one waiting in the queue.
        for( EntityId morphId : ed.findEntities(filter, Morph.class ) ) {
            applyMorph(body, ed.getComponent(morphId, Morph.class));
        }
    }
 
    protected void bodyUnloaded( EntityId entity, AbstractBody<EntityId, MBlockShape> body ) {
        // Nothing to do when a body unloads
    }
 
    private class EntityChangeObserver implements EntityComponentListener {
        public EntityChangeObserver() {
        }     
        public void componentChange( EntityChange change ) {
            if( change.getComponentType() != Morph.class )
                return;
            // We handle these in our own update() loop so we don't need
            // to worry about multithreading.
            changes.add(change);
        }
    }
 
    private class BodyStatusObserver extends ObjectStatusAdapter<MBlockShape> {
        public BodyStatusObserver() {
        }
        @Override
        public void objectLoaded( EntityId entity, RigidBody<EntityId, MBlockShape> body ) {
            if( log.isDebugEnabled() )
                log.debug("objectLoaded(" + entity + ")");
                
            // Both rigid and static loads route to bodyLoaded, so either kind of body gets its
            // morphs.
            bodyLoaded(entity, body);
        }
        
        @Override
        public void objectUnloaded( EntityId entity, RigidBody<EntityId, MBlockShape> body ) {
            if( log.isDebugEnabled() )
                log.debug("objectUnloaded(" + entity + ")");
                
            bodyUnloaded(entity, body);
        }
        
        @Override
        public void staticObjectLoaded( EntityId entity, StaticBody<EntityId, MBlockShape> body ) {
            if( log.isDebugEnabled() )
                log.debug("staticObjectLoaded(" + entity + ")");
                
            bodyLoaded(entity, body);
        }
        
        @Override
        public void staticObjectUnloaded( EntityId entity, StaticBody<EntityId, MBlockShape> body ) {
            if( log.isDebugEnabled() )
                log.debug("staticObjectUnloaded(" + entity + ")");
                
            bodyUnloaded(entity, body);
        }
    }  
}
