// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.AbstractShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.StaticBody;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps a body in the physics space for every entity with a SpawnPosition
 *  and a ShapeInfo (its Mass is read when the body is made), tells the object
 *  status listeners, and keeps each such entity's BodyPosition: one is set
 *  on the entity when its body loads and gets a frame every update; it is
 *  removed when the body unloads.
 *
 *  A changed ShapeInfo rebuilds the body where it is. A changed SpawnPosition
 *  moves a static body; rigid bodies only move by physics (their drivers
 *  write SpawnPosition as a respawn point).
 */
public class BinEntityManager<S> {

    static Logger log = LoggerFactory.getLogger(BinEntityManager.class);

    static final int HISTORY_SIZE = 12;

    private final EntityData ed;
    private final PhysicsSpace<EntityId, S> space;
    private final EntityBodyFactory<S> bodyFactory;
    private final DynArray<ObjectStatusListener> listeners = new DynArray<>(ObjectStatusListener.class);
    private BodyContainer bodies;
    private long lastTime;

    public BinEntityManager( EntityData ed, PhysicsSpace<EntityId, S> space, EntityBodyFactory<S> bodyFactory ) {
        this.ed = ed;
        this.space = space;
        this.bodyFactory = bodyFactory;
    }

    public void addObjectStatusListener( ObjectStatusListener<S> l ) {
        listeners.add(l);
    }

    public void removeObjectStatusListener( ObjectStatusListener<S> l ) {
        listeners.remove(l);
    }

    void start() {
    }

    /**
     *  Bodies are first loaded on the first update, when every game system has started.
     */
    void update() {
        if( bodies == null ) {
            bodies = new BodyContainer(ed);
            bodies.start();
        } else {
            bodies.update();
        }
    }

    void stop() {
        if( bodies != null ) {
            bodies.stop();
            bodies = null;
        }
    }

    /**
     *  Adds a frame with each body's world shape origin and orientation to
     *  its BodyPosition.
     */
    void updateBodyPositions( long time ) {
        lastTime = time;
        for( BodyEntry entry : bodies.getArray() ) {
            AbstractBody<EntityId, S> body = entry.body;
            if( body != null ) {
                entry.position.addFrame(time, null, shapeOrigin(body), body.orientation, true);
            }
        }
    }

    private Vec3d shapeOrigin( AbstractBody<EntityId, S> body ) {
        return body.localToWorld(((AbstractShape)body.shape).shapeToBody(new Vec3d(), null), null);
    }

    /**
     *  Makes the entry's body and adds it to the space; on failure the entry
     *  is left without a body.
     */
    @SuppressWarnings("unchecked")
    private void load( BodyEntry entry, Vec3d location, Quatd orientation ) {
        EntityId id = entry.id;
        try {
            entry.body = bodyFactory.createBody(id, location, orientation, entry.info,
                                                ed.getComponent(id, Mass.class));
        } catch( RuntimeException e ) {
            log.error("Error creating body for:" + id + " shape:" + entry.info.toString(ed), e);
            entry.body = null;
        }
        AbstractBody<EntityId, S> body = entry.body;
        if( body == null ) {
            return;
        }
        space.addBody(body);
        for( ObjectStatusListener l : listeners.getArray() ) {
            if( body instanceof RigidBody ) {
                l.objectLoaded(id, (RigidBody<EntityId, S>)body);
            } else {
                l.staticObjectLoaded(id, (StaticBody<EntityId, S>)body);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void unload( BodyEntry entry ) {
        AbstractBody<EntityId, S> body = entry.body;
        if( body == null ) {
            return;
        }
        entry.body = null;
        space.removeBody(body);
        for( ObjectStatusListener l : listeners.getArray() ) {
            if( body instanceof RigidBody ) {
                l.objectUnloaded(entry.id, (RigidBody<EntityId, S>)body);
            } else {
                l.staticObjectUnloaded(entry.id, (StaticBody<EntityId, S>)body);
            }
        }
    }

    private class BodyEntry {
        final EntityId id;
        final BodyPosition position;
        ShapeInfo info;
        AbstractBody<EntityId, S> body;

        BodyEntry( EntityId id, ShapeInfo info, BodyPosition position ) {
            this.id = id;
            this.info = info;
            this.position = position;
        }
    }

    private class BodyContainer extends EntityContainer<BodyEntry> {

        BodyContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class);
        }

        @Override
        public BodyEntry[] getArray() {
            return super.getArray();
        }

        @Override
        protected BodyEntry addObject( Entity e ) {
            BodyPosition pos = ed.getComponent(e.getId(), BodyPosition.class);
            if( pos == null ) {
                pos = new BodyPosition(HISTORY_SIZE);
                ed.setComponent(e.getId(), pos);
            }
            BodyEntry entry = new BodyEntry(e.getId(), e.get(ShapeInfo.class), pos);
            SpawnPosition spawn = e.get(SpawnPosition.class);
            load(entry, spawn.getLocation(), spawn.getOrientation());
            return entry;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void updateObject( BodyEntry entry, Entity e ) {
            ShapeInfo info = e.get(ShapeInfo.class);
            AbstractBody<EntityId, S> old = entry.body;
            if( !Objects.equals(info, entry.info) ) {
                // Rebuild where the old body is, keeping its motion
                entry.info = info;
                Vec3d location;
                Quatd orientation;
                if( old != null ) {
                    location = shapeOrigin(old);
                    orientation = new Quatd().set(old.orientation);
                } else {
                    SpawnPosition spawn = e.get(SpawnPosition.class);
                    location = spawn.getLocation();
                    orientation = spawn.getOrientation();
                }
                unload(entry);
                load(entry, location, orientation);
                if( old instanceof RigidBody && entry.body instanceof RigidBody ) {
                    RigidBody<EntityId, S> from = (RigidBody<EntityId, S>)old;
                    RigidBody<EntityId, S> to = (RigidBody<EntityId, S>)entry.body;
                    to.getLinearVelocity().set(from.getLinearVelocity());
                    to.setRotationalVelocity(from.getRotationalVelocity());
                }
                return;
            }
            if( old instanceof StaticBody ) {
                SpawnPosition spawn = e.get(SpawnPosition.class);
                space.teleport(entry.id, spawn.getLocation(), spawn.getOrientation());
            }
        }

        @Override
        protected void removeObject( BodyEntry entry, Entity e ) {
            AbstractBody<EntityId, S> body = entry.body;
            unload(entry);
            if( body != null ) {
                entry.position.addFrame(lastTime, null, shapeOrigin(body), body.orientation, false);
            }
            ed.removeComponent(entry.id, BodyPosition.class);
        }
    }
}
