// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.simsilica.mathd.Vec3d;

/**
 *  The geometry a body is made of. Shape space is the space the shape was
 *  built in; body space has its origin at the shape's center of mass.
 */
public abstract class AbstractShape {

    /**
     *  Converts a shape-space point to body space, in store (new when null).
     */
    public abstract Vec3d shapeToBody( Vec3d v, Vec3d store );

    /**
     *  Converts a body-space point to shape space, in store (new when null).
     */
    public abstract Vec3d bodyToShape( Vec3d v, Vec3d store );

    /**
     *  The body-space box around the solid parts of the shape, or null when
     *  the shape has none.
     */
    public abstract AaBBox getBodyBounds();
}
