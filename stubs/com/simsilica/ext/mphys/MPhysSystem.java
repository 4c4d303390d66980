// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mphys.CollisionSystem;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs a physics space for the entities of the EntityData: bodies for the
 *  entities with SpawnPosition and ShapeInfo (see BinEntityManager), shapes
 *  built by the registered ShapeFactory, collision with the given World's
 *  cells. Each update applies the entity changes, steps the space in
 *  fixed steps of STEP seconds for the time that passed (at most MAX_STEPS a
 *  frame, the rest dropped), then writes every body's BodyPosition.
 *
 *  Needs EntityData and ShapeFactory registered with the manager, and
 *  should be registered before the systems that use its space.
 */
public class MPhysSystem<S> extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MPhysSystem.class);

    public static final double STEP = 1.0 / 60;
    public static final int MAX_STEPS = 4;

    private final World world;
    private EntityData ed;
    private CollisionSystem<EntityId, S> collisionSystem;
    private PhysicsSpace<EntityId, S> space;
    private EntityBodyFactory<S> bodyFactory;
    private BinEntityManager<S> binEntityManager;
    private double pending;

    public MPhysSystem( World world ) {
        this.world = world;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        ShapeFactory<S> shapeFactory = getSystem(ShapeFactory.class, true);
        this.collisionSystem = (CollisionSystem<EntityId, S>)(CollisionSystem)new MBlockCollisionSystem<EntityId>(world);
        this.space = new PhysicsSpace<>(collisionSystem);
        this.bodyFactory = new EntityBodyFactory<>(ed, shapeFactory);
        this.binEntityManager = new BinEntityManager<>(ed, space, bodyFactory);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        binEntityManager.start();
    }

    @Override
    public void update( SimTime time ) {
        binEntityManager.update();
        pending += time.getTpf();
        int steps = 0;
        while( pending >= STEP && steps < MAX_STEPS ) {
            space.update(time.getTime(), STEP);
            pending -= STEP;
            steps++;
        }
        if( pending >= STEP ) {
            pending = 0;
        }
        binEntityManager.updateBodyPositions(time.getTime());
    }

    @Override
    public void stop() {
        binEntityManager.stop();
    }

    public EntityData getEntityData() {
        return ed;
    }

    public PhysicsSpace<EntityId, S> getPhysicsSpace() {
        return space;
    }

    public BinEntityManager<S> getBinEntityManager() {
        return binEntityManager;
    }

    public EntityBodyFactory<S> getBodyFactory() {
        return bodyFactory;
    }

    /**
     *  The collision system: an MBlockCollisionSystem, which also casts rays
     *  through the world.
     */
    public CollisionSystem<EntityId, S> getCollisionSystem() {
        return collisionSystem;
    }
}
