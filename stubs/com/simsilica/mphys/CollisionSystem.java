// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The geometry side of a physics space: moves bodies against what blocks
 *  them and finds the contacts. Every contact found is given to the listener
 *  passed in; a contact the listener disabled is not resolved.
 */
public interface CollisionSystem<K, S> {

    /**
     *  Moves the body by its velocity over the step, stopped by the world and
     *  by static bodies.
     */
    public void move( PhysicsSpace<K, S> space, RigidBody<K, S> body, double step, ContactListener<K, S> contacts );

    /**
     *  Finds and resolves the contacts between two rigid bodies.
     */
    public void collide( RigidBody<K, S> a, RigidBody<K, S> b, ContactListener<K, S> contacts );

    /**
     *  Reports the contacts of the body's kinematic parts; they are not resolved.
     */
    public void collideKinematic( PhysicsSpace<K, S> space, RigidBody<K, S> body, ContactListener<K, S> contacts );

    /**
     *  Reports the contacts of a shape placed at the location and orientation
     *  of its shape-space origin.
     */
    public void queryContacts( PhysicsSpace<K, S> space, Vec3d location, Quatd orientation, S shape,
                               QueryFilter<K, S> filter, ContactListener<K, S> results );
}
