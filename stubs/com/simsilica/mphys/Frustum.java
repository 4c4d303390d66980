// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A view frustum query volume: from its position it looks along the
 *  facing's +z axis, reaching 'far' units, with the given full horizontal and
 *  vertical angles in radians. A zero distance or angle matches nothing.
 *  Boxes are tested through their bounding spheres.
 */
public class Frustum implements QueryVolume {

    private double far;
    private double hFov;
    private double vFov;
    private final Vec3d position = new Vec3d();
    private final Quatd facing = new Quatd();

    public Frustum( double far, double hFov, double vFov ) {
        this.far = far;
        this.hFov = hFov;
        this.vFov = vFov;
    }

    public void setFar( double far ) {
        this.far = far;
    }

    public void setHorizontalFov( double hFov ) {
        this.hFov = hFov;
    }

    public void setVerticalFov( double vFov ) {
        this.vFov = vFov;
    }

    /**
     *  Places the frustum; the values are copied.
     */
    public void set( Vec3d position, Quatd facing ) {
        this.position.set(position);
        this.facing.set(facing);
    }

    @Override
    public boolean intersects( AaBBox bounds ) {
        if( far <= 0 || hFov <= 0 || vFov <= 0 ) {
            return false;
        }
        double r = bounds.getRadius();
        Vec3d local = facing.inverse().mult(bounds.getCenter().subtractLocal(position));
        if( local.z < -r || local.z > far + r ) {
            return false;
        }
        // Distance outside each side plane must not be more than the radius
        double hc = Math.cos(hFov * 0.5);
        double hs = Math.sin(hFov * 0.5);
        if( local.x * hc - local.z * hs > r || -local.x * hc - local.z * hs > r ) {
            return false;
        }
        double vc = Math.cos(vFov * 0.5);
        double vs = Math.sin(vFov * 0.5);
        if( local.y * vc - local.z * vs > r || -local.y * vc - local.z * vs > r ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("far", far)
                .add("hFov", hFov)
                .add("vFov", vFov)
                .add("position", position)
                .add("facing", facing)
                .toString();
    }
}
