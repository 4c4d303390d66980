/*
 * Keeps one AgentDriver for each entity whose AgentType passes AgentType.levelFilter(LEVEL_HIGH),
 * and attaches it as the control driver of that entity's rigid body in the physics space.
 * initialize finds EntityData and MPhysSystem and registers a body initializer. start builds the
 * entity container, and each update applies entity changes to it. A driver and a body can appear
 * in either order: addObject hooks a new driver to an existing body, and the initializer hooks a
 * new body to an existing driver.
 */
package zenratia.sim.ai;

import com.google.common.base.Function;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.UprightDriver;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenratia.es.AgentType;
import zenratia.sim.DiagnosticsProducer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sets up agent drivers for each agent entity and refreshes them
 *  as needed.
 *
 */
public class AgentSystem extends AbstractGameSystem implements DiagnosticsProducer {

    static Logger log = LoggerFactory.getLogger( AgentSystem.class );

    private EntityData ed;
    private ChatHostedService chatService;
    private MPhysSystem<MBlockShape> physics;
    private AgentContainer agents;
    /**
     * Registered with the body factory in initialize, but it reads the agents container, which
     * exists only between start and stop.
     */
    private AgentBodyInitializer initializer = new AgentBodyInitializer();
    private PhysicsSpace<EntityId,MBlockShape> space; 

    public AgentSystem( ChatHostedService chatService ) {   
        this.chatService = chatService; 
    }
    
    public RigidBody<EntityId, MBlockShape> getBody( EntityId id ) {
        return space.getBinIndex().getRigidBody(id);
    } 
 
    /**
     * Returns null for entities outside the agent set; agents is non-null only between start and
     * stop.
     */
    public AgentDriver getAgentDriver( EntityId id ) {
        return agents.getObject(id);   
    }
    
    public String getDiagnostics() {        
        return String.format( "active agents:%d", agents.size() ); 
    }
    
    /**
     * Gives one name:value string per driver field, then the physics space body for the same id,
     * which prints as null when the entity has no body.
     */
    public List<String> getDiagnostics( EntityId entityId ) {
        AgentDriver driver = agents.getObject(entityId);
        if( driver == null ) {
            return new ArrayList<>(Arrays.asList( new String[] { "No agent for:" + entityId } ));    
        }
        List<String> result = new ArrayList<>();
            
        result.add( "entityId:" + driver.getEntityId() );
        result.add( "isEnabled:" + driver.isEnabled() );
        result.add( "agentType:" + driver.getAgentType() );
        result.add( "defaultAction:" + driver.getDefaultAction() );
        result.add( "flying:" + driver.isFlying() );
        result.add( "location:" + driver.getLocation() );
        result.add( "brain:" + driver.getBrain() );
        result.add( "agent body:" + driver.getAgentBody() );
        
        
        RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(entityId);
        result.add( "physics space body:" + body );           
         
        return result;
    }
    
    @Override
    protected void initialize() {
        // Missing systems fail fast here because every later step uses ed or the physics space.
        ed = getSystem( EntityData.class );
        if( ed == null ) {
            throw new RuntimeException( getClass().getName() + " system requires an EntityData object." );
        }
        physics = getSystem( MPhysSystem.class );
        if( physics == null ) {
            throw new RuntimeException( getClass().getName() + " system requires the MPhysSystem system." );
        }
        this.space = physics.getPhysicsSpace();
        
        physics.getBodyFactory().addDynamicInitializer(initializer);
    }
    
    @Override
    protected void terminate() { 
    }

    @Override
    public void start() {
        // A new container is built on each start and dropped on stop, so a restart rebuilds every
        // driver from the current entities.
        agents = new AgentContainer( ed );
        agents.start();
    }

    @Override
    public void update( SimTime time ) { 
        agents.update();
    }

    @Override
    public void stop() {
        agents.stop();
        agents = null;
    }
        
    private class AgentContainer extends EntityContainer<AgentDriver> {
        
        public AgentContainer( EntityData ed ) {
            super(ed, AgentType.class);
            setFilter( AgentType.levelFilter(AgentType.LEVEL_HIGH) ); 
        }
        
        public AgentDriver[] getArray() {
            return super.getArray();
        }
 
        @Override
        protected AgentDriver addObject( Entity e ) {
            if( log.isDebugEnabled() ) {
                log.debug( "addObject(" + e + ")" );
            }
        
            // Each driver gets its own chat provider, bound to the entity id and the shared chat
            // service.
            AgentDriver result = new AgentDriver( physics, 
                                                  new AgentChatProvider(e.getId(), chatService), 
                                                  e.getId() );
            
            // See if there is an existing body to hook up
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            // A body created before this driver existed was already passed through the initializer
            // without a driver, so it is wired up here instead.
            if( body != null ) {
                if( log.isDebugEnabled() ) {
                    log.debug( "existing body:" + body.id );
                }
                body.setControlDriver( result );
                body.wakeUp(); 
                // Force it to update since we just changed it
                space.getBinIndex().activate( body );
            } else {
                if( log.isDebugEnabled() ) {
                    log.debug( "existing body:" + body );
                }
            }                    
        
            // The new driver receives the entity's AgentType at once, the same step updateObject
            // repeats on later changes.
            updateObject( result, e );        
            return result;
        } 
        
        @Override
        protected void updateObject( AgentDriver driver, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace( "updateObject(" + e + ")" );
            }
            AgentType type = e.get( AgentType.class );
            driver.changeAgentType(type);           
        }
        
        @Override
        protected void removeObject( AgentDriver driver, Entity e ) {
            if( log.isDebugEnabled() ) {
                log.debug( "removeObject(" + e + ")" );
            }
            
            // Put the rigid body to sleep and remove any physics driver
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            if( body != null ) {
                if( log.isDebugEnabled() ) {
                    log.debug( "Removing driver and putting body to sleep:" + e.getId() );
                }
                // The body keeps an UprightDriver as its control driver instead of the removed
                // agent's driver.
                body.setControlDriver( new UprightDriver() );
                body.makeSleepy();                
            }
        }
    }
    
    /**
     *  Checks for the existence of a brain with a matching entitiy
     *  ID and applies the AgentDriver to that rigid body.
     */
    private class AgentBodyInitializer implements Function<RigidBody<EntityId, MBlockShape>, Void> {
        
        /**
         * Called with new bodies: if a driver already exists for the body's id, it becomes the
         * control driver; otherwise the body is left unchanged. It returns null in both cases.
         */
        public Void apply( RigidBody<EntityId, MBlockShape> body ) {
            AgentDriver driver = agents.getObject( body.id );
            if( log.isDebugEnabled() ) {
                log.debug( "MovementBodyInitializer.apply(" + body.id + ")  driver:" + driver );
            }
            if( driver != null ) {
                body.setControlDriver( driver );  
            }
            return null;
        }
    }
}
