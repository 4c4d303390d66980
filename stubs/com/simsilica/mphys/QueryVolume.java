// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

/**
 *  A region of space that bodies can be looked up by.
 */
public interface QueryVolume {

    /**
     *  True when the volume touches the world box.
     */
    public boolean intersects( AaBBox bounds );
}
