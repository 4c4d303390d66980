// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.tree;

import com.google.common.base.MoreObjects;

/**
 * A tree standing at tile-local x, z on world height y (its lowest trunk cell),
 * height cells tall, built from a trunk block type and a leaves block type.
 */
public class Tree {

    public int x;
    public int y;
    public int z;
    public int height;
    public int trunkType;
    public int leavesType;

    public Tree( int x, int y, int z, int height, int trunkType, int leavesType ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.trunkType = trunkType;
        this.leavesType = leavesType;
    }

    /**
     * The radius of the crown of leaves around the top of the trunk.
     */
    public int getCrownRadius() {
        return Math.max(1, height / 3);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", x)
                .add("y", y)
                .add("z", z)
                .add("height", height)
                .add("trunkType", trunkType)
                .add("leavesType", leavesType)
                .toString();
    }
}
