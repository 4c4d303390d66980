// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Filters;
import com.simsilica.es.IndexedField;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

/**
 *  Where an entity's body appears: the world location of its shape's origin
 *  and its orientation, plus the id of the grid cell (bin) holding the
 *  location.
 */
public class SpawnPosition implements PersistentComponent {

    @IndexedField
    private long binId;
    private Vec3d location;
    private Quatd orientation;

    private SpawnPosition() {
    }

    public SpawnPosition( Grid grid, Vec3d location ) {
        this(grid, location, new Quatd());
    }

    /**
     *  The values are copied.
     */
    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        this.binId = grid.worldToId(location);
        this.location = location.clone();
        this.orientation = new Quatd().set(orientation);
    }

    /**
     *  Passes the spawn positions in the bin.
     */
    public static ComponentFilter<SpawnPosition> binFilter( long binId ) {
        return Filters.fieldEquals(SpawnPosition.class, "binId", Long.valueOf(binId));
    }

    /**
     *  A copy of the location.
     */
    public Vec3d getLocation() {
        return location.clone();
    }

    /**
     *  A copy of the orientation.
     */
    public Quatd getOrientation() {
        return new Quatd().set(orientation);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        SpawnPosition other = (SpawnPosition)o;
        return binId == other.binId && Objects.equals(location, other.location)
            && Objects.equals(orientation, other.orientation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(binId, location, orientation);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("binId", binId)
                .add("location", location)
                .add("orientation", orientation)
                .toString();
    }
}
