// Stand-in for the networked object-position library: written from this project's calls.
package com.simsilica.ethereal.zone;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.AaBBox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Records the latest state given for each entity: its parent (-1 for
 *  none), whether it is active, its position and orientation (relative to
 *  the parent when it has one) and its world bounds. Nothing reads it in
 *  this stand-in: no client is fed from it.
 */
public class ZoneManager {

    private final Map<Long, Entry> entries = new ConcurrentHashMap<>();

    public ZoneManager() {
    }

    public void updateEntity( long parentId, long entityId, boolean active, Vec3d pos, Quatd rot, AaBBox bounds ) {
        entries.put(entityId, new Entry(parentId, active, pos.clone(), new Quatd().set(rot),
                                        bounds == null ? null : new AaBBox(bounds.min, bounds.max)));
    }

    public void remove( long entityId ) {
        entries.remove(entityId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("entities", entries.size())
                .toString();
    }

    private static class Entry {
        final long parentId;
        final boolean active;
        final Vec3d position;
        final Quatd orientation;
        final AaBBox bounds;

        Entry( long parentId, boolean active, Vec3d position, Quatd orientation, AaBBox bounds ) {
            this.parentId = parentId;
            this.active = active;
            this.position = position;
            this.orientation = orientation;
            this.bounds = bounds;
        }
    }
}
