// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A named point of a rig that things can be attached to. update() takes
 *  the point's place from the rig's current pose; the translation is in the
 *  rig shape's space.
 */
public class AttachmentPoint {

    private final RigShape rig;
    private final String name;
    private final Vec3d translation = new Vec3d();
    private final Quatd rotation = new Quatd();

    AttachmentPoint( RigShape rig, String name ) {
        this.rig = rig;
        this.name = name;
        update();
    }

    public void update() {
        rig.pose(name, translation, rotation);
    }

    public Vec3d getTranslation() {
        return translation;
    }

    public Quatd getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name)
                .add("translation", translation)
                .add("rotation", rotation)
                .toString();
    }
}
