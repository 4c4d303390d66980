// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityId;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.StaticBody;

/**
 *  An ObjectStatusListener that does nothing; subclasses pick what they need.
 */
public class ObjectStatusAdapter<S> implements ObjectStatusListener<S> {

    @Override
    public void objectLoaded( EntityId id, RigidBody<EntityId, S> body ) {
    }

    @Override
    public void objectUnloaded( EntityId id, RigidBody<EntityId, S> body ) {
    }

    @Override
    public void staticObjectLoaded( EntityId id, StaticBody<EntityId, S> body ) {
    }

    @Override
    public void staticObjectUnloaded( EntityId id, StaticBody<EntityId, S> body ) {
    }
}
