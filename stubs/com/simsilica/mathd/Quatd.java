// Stand-in for the math library: written from this project's calls.
package com.simsilica.mathd;

import java.io.Serializable;
import java.util.Objects;

import com.google.common.base.MoreObjects;
import com.jme3.math.Quaternion;

/**
 * A rotation quaternion of doubles. new Quatd() is the identity.
 * Euler angles follow the engine's Quaternion: fromAngles(x, y, z) applies
 * the x (pitch) turn first, then z (roll), then y (yaw).
 */
public class Quatd implements Serializable {

    private static final long serialVersionUID = 1L;

    private double x;
    private double y;
    private double z;
    private double w;

    public Quatd() {
        this(0, 0, 0, 1);
    }

    public Quatd( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    private Quatd set( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quatd set( Quatd q ) {
        return set(q.x, q.y, q.z, q.w);
    }

    /**
     * Component by index: 0 = x, 1 = y, 2 = z, 3 = w.
     */
    public double get( int i ) {
        switch( i ) {
            case 0: return x;
            case 1: return y;
            case 2: return z;
            case 3: return w;
            default:
                throw new IndexOutOfBoundsException("Index:" + i);
        }
    }

    /**
     * Sets this from Euler angles in radians and returns this.
     */
    public Quatd fromAngles( double xAngle, double yAngle, double zAngle ) {
        double sx = Math.sin(xAngle * 0.5);
        double cx = Math.cos(xAngle * 0.5);
        double sy = Math.sin(yAngle * 0.5);
        double cy = Math.cos(yAngle * 0.5);
        double sz = Math.sin(zAngle * 0.5);
        double cz = Math.cos(zAngle * 0.5);
        // yaw * roll * pitch
        double cycz = cy * cz;
        double sysz = sy * sz;
        double cysz = cy * sz;
        double sycz = sy * cz;
        return set(cycz * sx + sysz * cx,
                   sycz * cx + cysz * sx,
                   cysz * cx - sycz * sx,
                   cycz * cx - sysz * sx);
    }

    /**
     * Sets this from {x, y, z} Euler angles in radians and returns this.
     */
    public Quatd fromAngles( double[] angles ) {
        return fromAngles(angles[0], angles[1], angles[2]);
    }

    /**
     * Returns the Euler angles {x, y, z} that fromAngles() takes, in store
     * or in a new array when store is null.
     */
    public double[] toAngles( double[] store ) {
        if( store == null ) {
            store = new double[3];
        }
        // Rotation matrix entries used below
        double m00 = 1 - 2 * (y * y + z * z);
        double m02 = 2 * (x * z + y * w);
        double m10 = 2 * (x * y + z * w);
        double m11 = 1 - 2 * (x * x + z * z);
        double m12 = 2 * (y * z - x * w);
        double m20 = 2 * (x * z - y * w);
        double m22 = 1 - 2 * (x * x + y * y);
        if( m10 > 0.999999 || m10 < -0.999999 ) {
            // Roll at +/- 90 degrees: pitch and yaw turn about the same axis,
            // so it is all put in yaw.
            store[0] = 0;
            store[1] = Math.atan2(m02, m22);
            store[2] = m10 > 0 ? Math.PI / 2 : -Math.PI / 2;
        } else {
            store[0] = Math.atan2(-m12, m11);
            store[1] = Math.atan2(-m20, m00);
            store[2] = Math.asin(m10);
        }
        return store;
    }

    /**
     * Returns the inverse rotation: the conjugate divided by the squared norm.
     */
    public Quatd inverse() {
        double normSq = x * x + y * y + z * z + w * w;
        return new Quatd(-x / normSq, -y / normSq, -z / normSq, w / normSq);
    }

    public Quatd normalizeLocal() {
        double len = Math.sqrt(x * x + y * y + z * z + w * w);
        if( len != 0 ) {
            set(x / len, y / len, z / len, w / len);
        }
        return this;
    }

    /**
     * Returns this * q: the rotation q followed by this one.
     */
    public Quatd mult( Quatd q ) {
        return mult(q, null);
    }

    /**
     * Puts this * q in store (a new Quatd when null). store may be this or q.
     */
    public Quatd mult( Quatd q, Quatd store ) {
        if( store == null ) {
            store = new Quatd();
        }
        double rx = w * q.x + x * q.w + y * q.z - z * q.y;
        double ry = w * q.y + y * q.w + z * q.x - x * q.z;
        double rz = w * q.z + z * q.w + x * q.y - y * q.x;
        double rw = w * q.w - x * q.x - y * q.y - z * q.z;
        return store.set(rx, ry, rz, rw);
    }

    /**
     * Sets this to this * q and returns this.
     */
    public Quatd multLocal( Quatd q ) {
        return mult(q, this);
    }

    /**
     * Returns v rotated by this.
     */
    public Vec3d mult( Vec3d v ) {
        return mult(v, null);
    }

    /**
     * Puts v rotated by this in store (a new Vec3d when null). store may be v.
     */
    public Vec3d mult( Vec3d v, Vec3d store ) {
        if( store == null ) {
            store = new Vec3d();
        }
        // t = 2 * (q.xyz cross v); v' = v + w * t + q.xyz cross t
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        return store.set(v.x + w * tx + (y * tz - z * ty),
                         v.y + w * ty + (z * tx - x * tz),
                         v.z + w * tz + (x * ty - y * tx));
    }

    /**
     * Sets this to the spherical interpolation from 'from' to 'to' at t
     * (0 = from, 1 = to), along the shorter arc.
     */
    public Quatd slerpLocal( Quatd from, Quatd to, double t ) {
        double tx = to.x;
        double ty = to.y;
        double tz = to.z;
        double tw = to.w;
        double cos = from.x * tx + from.y * ty + from.z * tz + from.w * tw;
        if( cos < 0 ) {
            // q and -q are the same rotation; take the shorter way
            cos = -cos;
            tx = -tx;
            ty = -ty;
            tz = -tz;
            tw = -tw;
        }
        double s0;
        double s1;
        if( cos > 0.9999 ) {
            // Nearly the same rotation: plain linear blend
            s0 = 1 - t;
            s1 = t;
        } else {
            double angle = Math.acos(cos);
            double sin = Math.sin(angle);
            s0 = Math.sin((1 - t) * angle) / sin;
            s1 = Math.sin(t * angle) / sin;
        }
        set(from.x * s0 + tx * s1,
            from.y * s0 + ty * s1,
            from.z * s0 + tz * s1,
            from.w * s0 + tw * s1);
        return normalizeLocal();
    }

    /**
     * True when each component differs from q's by no more than epsilon.
     */
    public boolean isSimilar( Quatd q, double epsilon ) {
        return q != null
            && Math.abs(x - q.x) <= epsilon
            && Math.abs(y - q.y) <= epsilon
            && Math.abs(z - q.z) <= epsilon
            && Math.abs(w - q.w) <= epsilon;
    }

    public Quaternion toQuaternion() {
        return new Quaternion((float)x, (float)y, (float)z, (float)w);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Quatd) ) {
            return false;
        }
        Quatd other = (Quatd)o;
        return Double.compare(x, other.x) == 0
            && Double.compare(y, other.y) == 0
            && Double.compare(z, other.z) == 0
            && Double.compare(w, other.w) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z, w);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("x", x)
                .add("y", y)
                .add("z", z)
                .add("w", w)
                .toString();
    }
}
