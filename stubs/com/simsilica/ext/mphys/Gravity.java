// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The acceleration an entity's rigid body gets instead of the default gravity.
 */
public class Gravity implements EntityComponent {

    private Vec3d acceleration;

    private Gravity() {
    }

    public Gravity( Vec3d acceleration ) {
        this.acceleration = acceleration.clone();
    }

    public Vec3d getAcceleration() {
        return acceleration.clone();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("acceleration", acceleration)
                .toString();
    }
}
