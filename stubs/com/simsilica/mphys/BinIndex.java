// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  The bodies of a physics space by id. Lookups may come from any thread.
 */
public class BinIndex<K, S> {

    private final Map<K, RigidBody<K, S>> rigidIndex = new ConcurrentHashMap<>();
    private final Map<K, StaticBody<K, S>> staticIndex = new ConcurrentHashMap<>();
    final List<RigidBody<K, S>> rigidBodies = new CopyOnWriteArrayList<>();
    final List<StaticBody<K, S>> staticBodies = new CopyOnWriteArrayList<>();

    /**
     *  The loaded rigid body of the id, or null.
     */
    public RigidBody<K, S> getRigidBody( K id ) {
        return rigidIndex.get(id);
    }

    /**
     *  The loaded static body of the id, or null.
     */
    public StaticBody<K, S> getStaticBody( K id ) {
        return staticIndex.get(id);
    }

    /**
     *  Wakes the body so that it takes part in the next steps.
     */
    public void activate( RigidBody<K, S> body ) {
        body.wakeUp(true);
    }

    /**
     *  The rigid bodies now loaded (a snapshot).
     */
    public List<RigidBody<K, S>> getRigidBodies() {
        return rigidBodies;
    }

    /**
     *  The static bodies now loaded (a snapshot).
     */
    public List<StaticBody<K, S>> getStaticBodies() {
        return staticBodies;
    }

    void add( AbstractBody<K, S> body ) {
        if( body instanceof RigidBody ) {
            RigidBody<K, S> rb = (RigidBody<K, S>)body;
            RigidBody<K, S> old = rigidIndex.put(body.id, rb);
            if( old != null ) {
                rigidBodies.remove(old);
            }
            rigidBodies.add(rb);
        } else {
            StaticBody<K, S> sb = (StaticBody<K, S>)body;
            StaticBody<K, S> old = staticIndex.put(body.id, sb);
            if( old != null ) {
                staticBodies.remove(old);
            }
            staticBodies.add(sb);
        }
    }

    void remove( AbstractBody<K, S> body ) {
        if( body instanceof RigidBody ) {
            rigidIndex.remove(body.id, body);
            rigidBodies.remove(body);
        } else {
            staticIndex.remove(body.id, body);
            staticBodies.remove(body);
        }
    }
}
