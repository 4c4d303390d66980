// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

/**
 *  Controls one rigid body: initialized when set on the body, updated once
 *  every physics step before integration, and told about the body's contacts.
 */
public interface ControlDriver<K, S> {

    public void initialize( RigidBody<K, S> body );

    public void update( long frameTime, double step );

    public void newContact( Contact<K, S> contact );
}
