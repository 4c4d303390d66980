// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

/**
 *  A body that never moves by itself.
 */
public class StaticBody<K, S> extends AbstractBody<K, S> {

    public StaticBody( K id, S shape ) {
        super(id, shape);
    }
}
