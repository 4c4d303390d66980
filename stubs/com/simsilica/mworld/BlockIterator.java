// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Walks the unit cells that a ray passes through, in order, up to a
 *  distance limit (in units of the ray direction's length).
 */
public class BlockIterator implements Iterator<BlockIterator.Intersection> {

    private final Vec3d origin;
    private final Vec3d dir;
    private final double limit;
    private final Vec3i cell;
    private final int[] stepDir = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private double t = 0;

    public BlockIterator( Rayd ray, double limit ) {
        this.origin = ray.origin.clone();
        this.dir = ray.direction.clone();
        this.limit = limit;
        this.cell = origin.floor();
        double[] o = { origin.x, origin.y, origin.z };
        double[] d = { dir.x, dir.y, dir.z };
        int[] c = { cell.x, cell.y, cell.z };
        for( int i = 0; i < 3; i++ ) {
            if( d[i] > 0 ) {
                stepDir[i] = 1;
                tMax[i] = (c[i] + 1 - o[i]) / d[i];
                tDelta[i] = 1 / d[i];
            } else if( d[i] < 0 ) {
                stepDir[i] = -1;
                tMax[i] = (c[i] - o[i]) / d[i];
                tDelta[i] = -1 / d[i];
            } else {
                stepDir[i] = 0;
                tMax[i] = Double.POSITIVE_INFINITY;
                tDelta[i] = Double.POSITIVE_INFINITY;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return t <= limit;
    }

    @Override
    public Intersection next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        Intersection result = new Intersection(new Vec3i(cell), origin.add(dir.mult(t)), t);
        // Step into the next cell through the nearest face
        int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
        t = tMax[axis];
        tMax[axis] += tDelta[axis];
        if( axis == 0 ) {
            cell.x += stepDir[0];
        } else if( axis == 1 ) {
            cell.y += stepDir[1];
        } else {
            cell.z += stepDir[2];
        }
        return result;
    }

    /**
     *  A cell on the ray and the point where the ray enters it.
     */
    public static class Intersection {
        private final Vec3i block;
        private final Vec3d point;
        private final double distance;

        Intersection( Vec3i block, Vec3d point, double distance ) {
            this.block = block;
            this.point = point;
            this.distance = distance;
        }

        public Vec3i getBlock() {
            return block;
        }

        public Vec3d getPoint() {
            return point;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("block", block)
                    .add("point", point)
                    .add("distance", distance)
                    .toString();
        }
    }
}
