// Stand-in for the math library: written from this project's calls.
package com.simsilica.mathd;

import java.io.Serializable;
import java.util.Objects;

import com.google.common.base.MoreObjects;
import com.jme3.math.Vector3f;

/**
 * A 3D vector of doubles. Methods without "Local" return a new vector,
 * methods ending in "Local" change this one and return it.
 */
public class Vec3d implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Vec3d UNIT_X = new Vec3d(1, 0, 0);
    public static final Vec3d UNIT_Y = new Vec3d(0, 1, 0);
    public static final Vec3d UNIT_Z = new Vec3d(0, 0, 1);

    public double x;
    public double y;
    public double z;

    public Vec3d() {
    }

    public Vec3d( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3d set( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3d set( Vec3d v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3d add( double x, double y, double z ) {
        return new Vec3d(this.x + x, this.y + y, this.z + z);
    }

    public Vec3d add( Vec3d v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3d add( Vec3i v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3d addLocal( double x, double y, double z ) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Vec3d addLocal( Vec3d v ) {
        return addLocal(v.x, v.y, v.z);
    }

    public Vec3d subtract( double x, double y, double z ) {
        return new Vec3d(this.x - x, this.y - y, this.z - z);
    }

    public Vec3d subtract( Vec3d v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3d subtract( Vec3i v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3d subtractLocal( Vec3d v ) {
        return addLocal(-v.x, -v.y, -v.z);
    }

    public Vec3d mult( double s ) {
        return new Vec3d(x * s, y * s, z * s);
    }

    public Vec3d multLocal( double s ) {
        return set(x * s, y * s, z * s);
    }

    public Vec3d divideLocal( double s ) {
        return set(x / s, y / s, z / s);
    }

    public double dot( Vec3d v ) {
        return x * v.x + y * v.y + z * v.z;
    }

    public double lengthSq() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSq());
    }

    public double distanceSq( Vec3d v ) {
        double dx = x - v.x;
        double dy = y - v.y;
        double dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Returns a unit-length copy. A zero vector stays zero.
     */
    public Vec3d normalize() {
        return clone().normalizeLocal();
    }

    public Vec3d normalizeLocal() {
        double len = length();
        if( len != 0 ) {
            multLocal(1 / len);
        }
        return this;
    }

    /**
     * Sets this to from + (to - from) * t.
     */
    public Vec3d interpolateLocal( Vec3d from, Vec3d to, double t ) {
        return set(from.x + (to.x - from.x) * t,
                   from.y + (to.y - from.y) * t,
                   from.z + (to.z - from.z) * t);
    }

    /**
     * True when each component differs from v's by no more than epsilon.
     */
    public boolean isSimilar( Vec3d v, double epsilon ) {
        return v != null
            && Math.abs(x - v.x) <= epsilon
            && Math.abs(y - v.y) <= epsilon
            && Math.abs(z - v.z) <= epsilon;
    }

    /**
     * The cell holding this point: each component rounded down.
     */
    public Vec3i floor() {
        return new Vec3i((int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
    }

    public Vector3f toVector3f() {
        return new Vector3f((float)x, (float)y, (float)z);
    }

    @Override
    public Vec3d clone() {
        return new Vec3d(x, y, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3d) ) {
            return false;
        }
        Vec3d other = (Vec3d)o;
        return Double.compare(x, other.x) == 0
            && Double.compare(y, other.y) == 0
            && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("x", x)
                .add("y", y)
                .add("z", z)
                .toString();
    }
}
