// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.AaBBox;

/**
 *  A sphere centered on the part's origin, used for ghost (query) shapes.
 */
class SpherePart extends Part {

    private final double radius;

    SpherePart( String name, double radius ) {
        super(name, 0);
        this.radius = radius;
    }

    @Override
    protected AaBBox getLocalBounds() {
        return new AaBBox(new Vec3d(-radius, -radius, -radius), new Vec3d(radius, radius, radius));
    }

    @Override
    protected double getLocalRadius() {
        return radius;
    }
}
