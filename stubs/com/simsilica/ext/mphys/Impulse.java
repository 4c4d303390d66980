// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The velocities an entity's rigid body starts with when it is created.
 */
public class Impulse implements EntityComponent {

    private Vec3d linearVelocity;
    private Vec3d angularVelocity;

    private Impulse() {
    }

    public Impulse( Vec3d linearVelocity, Vec3d angularVelocity ) {
        this.linearVelocity = linearVelocity.clone();
        this.angularVelocity = angularVelocity.clone();
    }

    public Vec3d getLinearVelocity() {
        return linearVelocity.clone();
    }

    public Vec3d getAngularVelocity() {
        return angularVelocity.clone();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("linearVelocity", linearVelocity)
                .add("angularVelocity", angularVelocity)
                .toString();
    }
}
