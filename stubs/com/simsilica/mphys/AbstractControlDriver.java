// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

/**
 *  Base driver that keeps the body it was initialized with.
 */
public abstract class AbstractControlDriver<K, S> implements ControlDriver<K, S> {

    private RigidBody<K, S> body;

    @Override
    public void initialize( RigidBody<K, S> body ) {
        this.body = body;
    }

    public RigidBody<K, S> getBody() {
        return body;
    }
}
