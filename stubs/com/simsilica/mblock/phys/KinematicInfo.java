// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.RigidBody;

/**
 *  Marks a part as moved by its owner (for example an item held in a hand)
 *  and keeps the part's current and previous shape-space pose. The id names
 *  what the part stands for; the scale (0 by default) says how strongly the
 *  part's motion counts, for example how hard a swing hits.
 */
public class KinematicInfo {

    private final Object id;
    private volatile double scale;
    private final Vec3d currentLocation = new Vec3d();
    private final Quatd currentOrientation = new Quatd();
    private final Vec3d lastLocation = new Vec3d();
    private final Quatd lastOrientation = new Quatd();
    private boolean initialized;

    public KinematicInfo( Object id ) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public double getScale() {
        return scale;
    }

    public void setScale( double scale ) {
        this.scale = scale;
    }

    public Vec3d getCurrentLocation() {
        return currentLocation;
    }

    public Quatd getCurrentOrientation() {
        return currentOrientation;
    }

    public Vec3d getLastLocation() {
        return lastLocation;
    }

    public Quatd getLastOrientation() {
        return lastOrientation;
    }

    /**
     *  How far the world point moved with the part over its last pose
     *  update, times the scale. The point is taken as fixed to the part.
     */
    public Vec3d getPointVelocity( RigidBody<?, ? extends MBlockShape> body, Vec3d point ) {
        MBlockShape shape = body.shape;
        Vec3d shapePoint = shape.bodyToShape(body.worldToLocal(point, null), null);
        // Where the point sits on the part, then where that was at the last pose
        Vec3d onPart = currentOrientation.inverse().mult(shapePoint.subtract(currentLocation));
        Vec3d lastShapePoint = lastOrientation.mult(onPart).addLocal(lastLocation);
        Vec3d lastWorld = body.localToWorld(shape.shapeToBody(lastShapePoint, null), null);
        return point.subtract(lastWorld).multLocal(scale);
    }

    synchronized void update( Vec3d location, Quatd orientation ) {
        if( initialized ) {
            lastLocation.set(currentLocation);
            lastOrientation.set(currentOrientation);
        } else {
            lastLocation.set(location);
            lastOrientation.set(orientation);
            initialized = true;
        }
        currentLocation.set(location);
        currentOrientation.set(orientation);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", id)
                .add("scale", scale)
                .add("currentLocation", currentLocation)
                .add("lastLocation", lastLocation)
                .toString();
    }
}
