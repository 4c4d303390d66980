// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;

/**
 *  A touch between body1 and body2 (null for the world, or for the query
 *  shape in query results). The normal points from body2 toward body1: it is
 *  the direction body1 has to move to get free. A listener may change the
 *  friction, or disable the contact so that it is not resolved and not
 *  passed on.
 */
public class Contact<K, S> {

    public RigidBody<K, S> body1;
    public AbstractBody<K, S> body2;
    public Vec3d contactPoint = new Vec3d();
    public Vec3d contactNormal = new Vec3d();
    public double penetration;
    public double friction = 0.5;
    private boolean disabled;

    public void disable() {
        this.disabled = true;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("body1", body1 == null ? null : body1.id)
                .add("body2", body2 == null ? null : body2.id)
                .add("contactPoint", contactPoint)
                .add("contactNormal", contactNormal)
                .add("penetration", penetration)
                .add("friction", friction)
                .add("disabled", disabled)
                .toString();
    }
}
