// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  An axis-aligned bounding box given by its min and max corners.
 */
public class AaBBox {

    public final Vec3d min = new Vec3d();
    public final Vec3d max = new Vec3d();

    public AaBBox() {
    }

    public AaBBox( Vec3d min, Vec3d max ) {
        this.min.set(min);
        this.max.set(max);
    }

    /**
     *  Grows this box to also hold the other box.
     */
    public AaBBox merge( AaBBox box ) {
        min.set(Math.min(min.x, box.min.x), Math.min(min.y, box.min.y), Math.min(min.z, box.min.z));
        max.set(Math.max(max.x, box.max.x), Math.max(max.y, box.max.y), Math.max(max.z, box.max.z));
        return this;
    }

    /**
     *  True when the boxes overlap by more than epsilon on every axis.
     */
    public boolean intersects( AaBBox box, double epsilon ) {
        return min.x < box.max.x - epsilon && max.x > box.min.x + epsilon
            && min.y < box.max.y - epsilon && max.y > box.min.y + epsilon
            && min.z < box.max.z - epsilon && max.z > box.min.z + epsilon;
    }

    public Vec3d getCenter() {
        return new Vec3d((min.x + max.x) * 0.5, (min.y + max.y) * 0.5, (min.z + max.z) * 0.5);
    }

    /**
     *  Half the length of the diagonal.
     */
    public double getRadius() {
        return max.subtract(min).length() * 0.5;
    }

    /**
     *  Returns the world-aligned box that holds this box after rotating it
     *  by rot and then moving it by offset, in store (a new box when null).
     */
    public AaBBox transform( Quatd rot, Vec3d offset, AaBBox store ) {
        if( store == null ) {
            store = new AaBBox();
        }
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        Vec3d corner = new Vec3d();
        for( int i = 0; i < 8; i++ ) {
            corner.set((i & 1) == 0 ? min.x : max.x,
                       (i & 2) == 0 ? min.y : max.y,
                       (i & 4) == 0 ? min.z : max.z);
            rot.mult(corner, corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        store.min.set(minX + offset.x, minY + offset.y, minZ + offset.z);
        store.max.set(maxX + offset.x, maxY + offset.y, maxZ + offset.z);
        return store;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("min", min)
                .add("max", max)
                .toString();
    }
}
