// Stand-in for the math library: written from this project's calls.
package com.simsilica.mathd;

import java.io.Serializable;

/**
 * A ray: a start point and a direction.
 */
public class Rayd implements Serializable {

    private static final long serialVersionUID = 1L;

    public Vec3d origin;
    public Vec3d direction;

    public Rayd( Vec3d origin, Vec3d direction ) {
        this.origin = origin;
        this.direction = direction;
    }
}
