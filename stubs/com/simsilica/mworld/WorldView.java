// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

/**
 * Reads world values for one user, for example the fluid around a player.
 */
public class WorldView {

    private static final int MASK = LeafId.SIZE - 1;

    private final World world;

    public WorldView( World world ) {
        this.world = world;
    }

    /**
     * The fluid value at the world location, 0 for none.
     */
    public int getFluid( Vec3d pos ) {
        LeafData leaf = world.getWorldLeaf(pos);
        if( leaf == null ) {
            return 0;
        }
        int x = (int)Math.floor(pos.x);
        int y = (int)Math.floor(pos.y);
        int z = (int)Math.floor(pos.z);
        return leaf.getFluid(x & MASK, y & MASK, z & MASK);
    }
}
