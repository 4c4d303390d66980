// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 * Sets every cell whose centre lies in a sphere to one value (0 carves it out).
 */
public class SphereFill implements Morphology {

    final Vec3d center;
    final double radius;
    final int value;

    public SphereFill( Vec3d center, double radius, int value ) {
        this.center = center;
        this.radius = radius;
        this.value = value;
    }

    @Override
    public Vec3i getMin() {
        return new Vec3i((int)Math.floor(center.x - radius), (int)Math.floor(center.y - radius),
                         (int)Math.floor(center.z - radius));
    }

    @Override
    public Vec3i getMax() {
        return new Vec3i((int)Math.ceil(center.x + radius) + 1, (int)Math.ceil(center.y + radius) + 1,
                         (int)Math.ceil(center.z + radius) + 1);
    }

    @Override
    public int applyCell( int x, int y, int z, int cell ) {
        double dx = x + 0.5 - center.x;
        double dy = y + 0.5 - center.y;
        double dz = z + 0.5 - center.z;
        return dx * dx + dy * dy + dz * dz <= radius * radius ? value : cell;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("center", center)
                .add("radius", radius)
                .add("value", value)
                .toString();
    }
}
