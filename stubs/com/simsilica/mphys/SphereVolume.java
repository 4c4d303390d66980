// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;

/**
 *  A sphere query volume.
 */
public class SphereVolume implements QueryVolume {

    private final Vec3d center = new Vec3d();
    private double radius;

    public SphereVolume( Vec3d center, double radius ) {
        this.center.set(center);
        this.radius = radius;
    }

    public void setRadius( double radius ) {
        this.radius = radius;
    }

    public void setPosition( Vec3d center ) {
        this.center.set(center);
    }

    @Override
    public boolean intersects( AaBBox bounds ) {
        // Distance from the center to the closest point of the box
        double dx = Math.max(bounds.min.x - center.x, Math.max(0, center.x - bounds.max.x));
        double dy = Math.max(bounds.min.y - center.y, Math.max(0, center.y - bounds.max.y));
        double dz = Math.max(bounds.min.z - center.z, Math.max(0, center.z - bounds.max.z));
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("center", center)
                .add("radius", radius)
                .toString();
    }
}
