// Stand-in for the body position library: written from this project's calls.
package com.simsilica.bpos;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A short history of an entity's body position: frames of time, parent
 *  (null for world positions), location, orientation and visibility. The
 *  component is shared and updated in place: whoever holds it sees the new
 *  frames. Safe to read from any thread.
 */
public class BodyPosition implements EntityComponent {

    private long[] times;
    private EntityId[] parents;
    private Vec3d[] locations;
    private Quatd[] orientations;
    private boolean[] visible;
    private int count;
    private int last = -1;

    private BodyPosition() {
    }

    public BodyPosition( int historySize ) {
        this.times = new long[historySize];
        this.parents = new EntityId[historySize];
        this.locations = new Vec3d[historySize];
        this.orientations = new Quatd[historySize];
        this.visible = new boolean[historySize];
    }

    /**
     *  Adds a frame; the oldest frame is dropped when the history is full.
     *  The values are copied.
     */
    public synchronized void addFrame( long time, EntityId parent, Vec3d location, Quatd orientation, boolean isVisible ) {
        int i = (last + 1) % times.length;
        times[i] = time;
        parents[i] = parent;
        locations[i] = location.clone();
        orientations[i] = new Quatd().set(orientation);
        visible[i] = isVisible;
        last = i;
        count = Math.min(count + 1, times.length);
    }

    /**
     *  The location of the latest frame (a copy), null before any frame.
     */
    public synchronized Vec3d getLastLocation() {
        return last < 0 ? null : locations[last].clone();
    }

    /**
     *  The orientation of the latest frame (a copy), null before any frame.
     */
    public synchronized Quatd getLastOrientation() {
        return last < 0 ? null : new Quatd().set(orientations[last]);
    }

    /**
     *  The parent of the latest frame, null before any frame or for a world frame.
     */
    public synchronized EntityId getLastParentId() {
        return last < 0 ? null : parents[last];
    }

    @Override
    public synchronized String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("frames", count)
                .add("time", last < 0 ? null : times[last])
                .add("parent", last < 0 ? null : parents[last])
                .add("location", last < 0 ? null : locations[last])
                .add("orientation", last < 0 ? null : orientations[last])
                .add("visible", last < 0 ? null : visible[last])
                .toString();
    }
}
