// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

/**
 *  Told about each physics step.
 */
public interface PhysicsListener<K, S> {

    /**
     *  Called after the bodies have moved in a step, before contacts between
     *  bodies are worked out.
     */
    public void afterIntegrate( long frameTime, double step );
}
