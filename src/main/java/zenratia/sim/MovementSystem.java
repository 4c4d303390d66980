/*
 * Connects MovementInput and VehicleInput components to physics rigid bodies through control
 * drivers. Two entity containers create a PlayerDriver or a VehicleDriver for each entity with the
 * matching component, attach it to the entity's rigid body if that body is already loaded, and
 * pass each input change to the driver. A dynamic body initializer registered with the physics
 * body factory looks up the drivers by body id and attaches them to rigid bodies created later.
 * Player drivers also receive the entity's body attachments from AttachmentSystem when they are
 * created.
 */
package zenratia.sim;

import com.google.common.base.Function;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.Map;

import zenratia.es.MovementInput;
import zenratia.es.VehicleInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MovementSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MovementSystem.class);

    private EntityData ed;
    private World world;
    private MPhysSystem<MBlockShape> physics;
    private PlayerContainer players;
    private VehicleContainer vehicles;
    private MovementBodyInitializer initializer = new MovementBodyInitializer();
    private PhysicsSpace<EntityId, MBlockShape> space;

    public MovementSystem() {
    }

    /**
     * Returns null when no rigid body for the id is loaded in the bin index.
     */
    public RigidBody<EntityId, MBlockShape> getBody( EntityId id ) {
        return space.getBinIndex().getRigidBody(id);
    }

   @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class);
        if( ed == null ) {
            throw new RuntimeException(getClass().getName() + " system requires an EntityData object.");
        }
        world = getSystem(World.class, true);
        physics = getSystem(MPhysSystem.class);
        if( physics == null ) {
            throw new RuntimeException(getClass().getName() + " system requires the MPhysSystem system.");
        }
        space = physics.getPhysicsSpace();
        // The initializer looks up drivers in the containers that are built in start().
        physics.getBodyFactory().addDynamicInitializer(initializer);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        players = new PlayerContainer(ed);
        vehicles = new VehicleContainer(ed);
        // Starting a container adds objects for entities that already have the component, so
        // addObject runs for each of them here.
        players.start();        
        vehicles.start();        
    }

    @Override
    public void update(SimTime time) {
        // Each update runs addObject, updateObject or removeObject for the input components that
        // changed since the last call.
        players.update();

        vehicles.update();
    }

    @Override
    public void stop() {
        players.stop();
        players = null;

        vehicles.stop();
        vehicles = null;
    }

    protected void updateAttachments( EntityId id, PlayerDriver driver ) {
        for( Map.Entry<String, BodyAttachment> e 
                : getSystem( AttachmentSystem.class, true ).getAttachments(id).entrySet() ) {
            driver.updateAttachment(e.getKey(), e.getValue());
        }
    }
 
    private class PlayerContainer extends EntityContainer<PlayerDriver> {
        public PlayerContainer( EntityData ed ) {
            super(ed, MovementInput.class);
        }
        
        public PlayerDriver[] getArray() {
            return super.getArray();
        }
        
        protected PlayerDriver addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            PlayerDriver result = new PlayerDriver(world, ed, e.getId(), physics);
            
            // Make sure any existing attachments get put on immediately
            updateAttachments( e.getId(), result );
            
            // If the body is already loaded, the driver is attached now and the body woken so it
            // responds to input; otherwise the body initializer attaches the driver when the body
            // is created.
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            if( body != null ) {
                log.info("existing body:" + body.id);
                body.setControlDriver(result);
                body.wakeUp();
            } else {
                log.info("" + "existing body:null");
            }
            // Applies the current input right away, so a new driver starts with the entity's
            // input.
            updateObject(result, e);
            return result;
        } 
        protected void updateObject( PlayerDriver driver, Entity e ) {
            if( log.isTraceEnabled() )
                log.trace("updateObject(" + e + ")");
                
            driver.applyMovementInput(e.get(MovementInput.class));
        } 
        protected void removeObject( PlayerDriver driver, Entity e ) {
            // Only logs; the driver is not detached from the body here.
            log.info("removeObject(" + e + ")");
        } 
    }
 
    private class VehicleContainer extends EntityContainer<VehicleDriver> {
        public VehicleContainer( EntityData ed ) {
            super(ed, VehicleInput.class);
        }
        
        public VehicleDriver[] getArray() {
            return super.getArray();
        }
        
        protected VehicleDriver addObject( Entity e ) {
            log.info("Vehicles.addObject(" + e + ")");
            // Unlike PlayerDriver, this driver is built from the entity data and id alone.
            VehicleDriver result = new VehicleDriver(ed, e.getId());
            
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            if( body != null ) {
                log.info("Vehicles.existing body:" + body.id);
                body.setControlDriver(result);
                body.wakeUp();
            } else {
                log.info("" + "Vehicles.existing body:null");
            }
            updateObject(result, e);
            return result;
        } 
        protected void updateObject( VehicleDriver driver, Entity e ) {
            if( log.isTraceEnabled() )
                log.trace("updateObject(" + e + ")");
                
            driver.applyVehicleInput(e.get(VehicleInput.class));
        } 
        protected void removeObject( VehicleDriver driver, Entity e ) {
            log.info("Vehicles.removeObject(" + e + ")");
        } 
    }
 
    private class MovementBodyInitializer implements Function<RigidBody<EntityId, MBlockShape>, Void> {
 
        @Override
        public Void apply( RigidBody<EntityId, MBlockShape> body ) {
            // The body id is the entity id, so it indexes the containers directly.
            PlayerDriver driver = players.getObject(body.id);
            if( log.isTraceEnabled() )
                log.trace("MovementBodyInitializer.apply(" + body.id + ")  driver:" + driver);
                
            if( driver != null ) {    
                body.setControlDriver(driver);
            }
            
            VehicleDriver vehicleDriver = vehicles.getObject(body.id);
            if( log.isTraceEnabled() )
                log.trace("MovementBodyInitializer.apply(" + body.id + ")  driver2:" + vehicleDriver);
            
            // If an entity has both input components, the vehicle driver is set second and is the
            // one left on the body.
            if( vehicleDriver != null ) {    
                body.setControlDriver(vehicleDriver);
            }
            return null;
        }
    }      
}
