// Stand-in for the math library: written from this project's calls.
package com.simsilica.mathd;

import java.io.Serializable;
import java.util.Objects;

import com.google.common.base.MoreObjects;

/**
 * A 3D vector of ints, mostly a cell location or a size in cells.
 * Methods without "Local" return a new vector, methods ending in "Local"
 * change this one and return it.
 */
public class Vec3i implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;
    public int z;

    public Vec3i() {
    }

    public Vec3i( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3i( Vec3i v ) {
        this(v.x, v.y, v.z);
    }

    public Vec3i set( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3i set( Vec3i v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3i add( int x, int y, int z ) {
        return new Vec3i(this.x + x, this.y + y, this.z + z);
    }

    public Vec3i add( Vec3i v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3i addLocal( int x, int y, int z ) {
        return set(this.x + x, this.y + y, this.z + z);
    }

    public Vec3i addLocal( Vec3i v ) {
        return addLocal(v.x, v.y, v.z);
    }

    public Vec3i subtract( int x, int y, int z ) {
        return new Vec3i(this.x - x, this.y - y, this.z - z);
    }

    public Vec3i subtract( Vec3i v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3i subtractLocal( int x, int y, int z ) {
        return set(this.x - x, this.y - y, this.z - z);
    }

    public Vec3i subtractLocal( Vec3i v ) {
        return subtractLocal(v.x, v.y, v.z);
    }

    /**
     * Sets each component to the smaller of it and the given one.
     */
    public Vec3i minLocal( int x, int y, int z ) {
        return set(Math.min(this.x, x), Math.min(this.y, y), Math.min(this.z, z));
    }

    public Vec3i minLocal( Vec3i v ) {
        return minLocal(v.x, v.y, v.z);
    }

    /**
     * Sets each component to the larger of it and the given one.
     */
    public Vec3i maxLocal( int x, int y, int z ) {
        return set(Math.max(this.x, x), Math.max(this.y, y), Math.max(this.z, z));
    }

    public Vec3i maxLocal( Vec3i v ) {
        return maxLocal(v.x, v.y, v.z);
    }

    public double distanceSq( Vec3i v ) {
        double dx = x - v.x;
        double dy = y - v.y;
        double dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance( Vec3i v ) {
        return Math.sqrt(distanceSq(v));
    }

    public Vec3d toVec3d() {
        return new Vec3d(x, y, z);
    }

    @Override
    public Vec3i clone() {
        return new Vec3i(x, y, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3i) ) {
            return false;
        }
        Vec3i other = (Vec3i)o;
        return x == other.x && y == other.y && z == other.z;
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
