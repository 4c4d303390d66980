// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

/**
 * Cell-level access to a world of columns.
 */
public interface World {

    /**
     * The cell value holding the world location, 0 outside the world.
     */
    public int getWorldCell( Vec3d world );

    public void setWorldCell( Vec3d world, int value );

    /**
     * The leaf holding the world location, null outside the world.
     */
    public LeafData getWorldLeaf( Vec3d world );

    /**
     * The height of the world in cells.
     */
    public int getMaxY();
}
