// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys.net;

import com.simsilica.es.EntityId;
import com.simsilica.ethereal.zone.ZoneManager;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.ObjectStatusAdapter;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.AbstractShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.StaticBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Gives the zone manager, once a frame, the position of every body of the
 *  registered MPhysSystem (parent id -1), and tells it when bodies go away.
 *  Its listeners are called around each frame so that they can add their
 *  own entries (for example attachments relative to a parent).
 */
public class ZoneNetworkSystem extends AbstractGameSystem {

    private final ZoneManager zones;
    private final DynArray<ZoneNetworkListener> listeners = new DynArray<>(ZoneNetworkListener.class);
    private final Map<EntityId, AbstractBody<EntityId, ?>> bodies = new ConcurrentHashMap<>();
    private final BodyObserver bodyObserver = new BodyObserver();
    private MPhysSystem<?> physics;

    public ZoneNetworkSystem( ZoneManager zones ) {
        this.zones = zones;
    }

    public ZoneManager getZones() {
        return zones;
    }

    public void addZoneNetworkListener( ZoneNetworkListener l ) {
        listeners.add(l);
    }

    public void removeZoneNetworkListener( ZoneNetworkListener l ) {
        listeners.remove(l);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initialize() {
        this.physics = getSystem(MPhysSystem.class, true);
        ((MPhysSystem<Object>)physics).getBinEntityManager().addObjectStatusListener(bodyObserver);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void terminate() {
        ((MPhysSystem<Object>)physics).getBinEntityManager().removeObjectStatusListener(bodyObserver);
    }

    @Override
    public void update( SimTime time ) {
        for( ZoneNetworkListener l : listeners.getArray() ) {
            l.beginUpdate(time.getTime());
        }
        for( AbstractBody<EntityId, ?> body : bodies.values() ) {
            boolean active = !(body instanceof RigidBody) || !((RigidBody<?, ?>)body).isSleepy();
            Vec3d origin = body.localToWorld(((AbstractShape)body.shape).shapeToBody(new Vec3d(), null), null);
            zones.updateEntity(-1, body.id.getId(), active, origin, body.orientation, body.getWorldBounds());
        }
        for( ZoneNetworkListener l : listeners.getArray() ) {
            l.endUpdate();
        }
    }

    private class BodyObserver extends ObjectStatusAdapter<Object> {
        @Override
        public void objectLoaded( EntityId id, RigidBody<EntityId, Object> body ) {
            bodies.put(id, body);
        }

        @Override
        public void objectUnloaded( EntityId id, RigidBody<EntityId, Object> body ) {
            bodies.remove(id, body);
            zones.remove(id.getId());
        }

        @Override
        public void staticObjectLoaded( EntityId id, StaticBody<EntityId, Object> body ) {
            bodies.put(id, body);
        }

        @Override
        public void staticObjectUnloaded( EntityId id, StaticBody<EntityId, Object> body ) {
            bodies.remove(id, body);
            zones.remove(id.getId());
        }
    }
}
