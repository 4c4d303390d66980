// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.simsilica.mathd.Vec3d;

/**
 *  A driver that only keeps its body upright: pitch and roll are removed
 *  from the orientation and from the rotational velocity every step.
 */
public class UprightDriver<K, S> extends AbstractControlDriver<K, S> {

    private final double[] angles = new double[3];

    public UprightDriver() {
    }

    @Override
    public void update( long frameTime, double step ) {
        RigidBody<K, S> body = getBody();
        if( body == null ) {
            return;
        }
        body.orientation.toAngles(angles);
        if( angles[0] != 0 || angles[2] != 0 ) {
            angles[0] = 0;
            angles[2] = 0;
            body.orientation.fromAngles(angles);
        }
        Vec3d rot = body.getRotationalVelocity();
        rot.x = 0;
        rot.z = 0;
    }

    @Override
    public void newContact( Contact<K, S> contact ) {
    }
}
