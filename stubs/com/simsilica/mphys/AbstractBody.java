// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A body in a physics space: an id, a shape and the world position and
 *  orientation of the shape's center of mass. The shape is expected to be
 *  an AbstractShape.
 */
public abstract class AbstractBody<K, S> {

    public K id;
    public S shape;
    public Vec3d position = new Vec3d();
    public Quatd orientation = new Quatd();

    protected AbstractBody( K id, S shape ) {
        this.id = id;
        this.shape = shape;
    }

    /**
     *  The world-aligned box around the body's solid parts (a point box at
     *  the position when the shape has no solid parts).
     */
    public AaBBox getWorldBounds() {
        AaBBox local = ((AbstractShape)shape).getBodyBounds();
        if( local == null ) {
            return new AaBBox(position, position);
        }
        return local.transform(orientation, position, local);
    }

    /**
     *  Converts a body-space point to world space, in store (new when null).
     */
    public Vec3d localToWorld( Vec3d local, Vec3d store ) {
        store = orientation.mult(local, store);
        return store.addLocal(position);
    }

    /**
     *  Converts a world point to body space, in store (new when null).
     */
    public Vec3d worldToLocal( Vec3d world, Vec3d store ) {
        if( store == null ) {
            store = new Vec3d();
        }
        store.set(world).subtractLocal(position);
        return orientation.inverse().mult(store, store);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", id)
                .add("position", position)
                .add("orientation", orientation)
                .add("shape", shape)
                .toString();
    }
}
