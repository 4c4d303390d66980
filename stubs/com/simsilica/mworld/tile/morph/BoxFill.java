// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;

/**
 * Sets every cell of a box to one value (0 carves it out).
 */
public class BoxFill implements Morphology {

    final Vec3i min;
    final Vec3i max;
    final int value;

    public BoxFill( Vec3i min, Vec3i max, int value ) {
        this.min = min;
        this.max = max;
        this.value = value;
    }

    @Override
    public Vec3i getMin() {
        return min;
    }

    @Override
    public Vec3i getMax() {
        return max;
    }

    @Override
    public int applyCell( int x, int y, int z, int cell ) {
        return value;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("min", min)
                .add("max", max)
                .add("value", value)
                .toString();
    }
}
