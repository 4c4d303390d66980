// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;

/**
 *  The total mass of a shape and its center of mass in shape space.
 */
public class MassProperties {

    private final double mass;
    private final Vec3d cog;

    MassProperties( double mass, Vec3d cog ) {
        this.mass = mass;
        this.cog = cog;
    }

    public Vec3d getCog() {
        return cog;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("mass", mass)
                .add("cog", cog)
                .toString();
    }
}
