// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityId;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.StaticBody;

/**
 *  Told when entity bodies are added to and removed from the physics space.
 */
public interface ObjectStatusListener<S> {

    public void objectLoaded( EntityId id, RigidBody<EntityId, S> body );

    public void objectUnloaded( EntityId id, RigidBody<EntityId, S> body );

    public void staticObjectLoaded( EntityId id, StaticBody<EntityId, S> body );

    public void staticObjectUnloaded( EntityId id, StaticBody<EntityId, S> body );
}
