package zenratia.world.town;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import zenratia.world.tile.Feature;
import zenratia.world.tile.FeatureId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A Point Of Interest in the world is a combination of generated
 *  structures and components.  Things like farm plots and buildings.
 *  It keeps the inserted children, their center location, an x/z radius
 *  and the tiles that the children's bounding box touches.
 */
public class PointOfInterest implements Feature<PointOfInterest>, Serializable {

    static Logger log = LoggerFactory.getLogger(PointOfInterest.class);

    private static final long serialVersionUID = 42;

    private FeatureId<PointOfInterest> id;
    private String type;
    private Vec3i location;
    private int radius;
    private InsertInfo[] children;

    private Set<TileId> affectedTiles = new HashSet<>();

    public PointOfInterest( long id, String type, InsertInfo... children ) {
        this.id = FeatureId.create(PointOfInterest.class, id);
        this.type = type;
        this.children = children;

        // This check runs after children has already been assigned.
        if( children == null || children.length == 0 )
            throw new IllegalArgumentException( "Must have at least one child." );

        Vec3i min = new Vec3i();
        Vec3i max = new Vec3i();
        this.location = calculateRange( children, min, max );

        // The children's range may span at most 512 in x and z.
        if( (max.x - min.x) > 512 || (max.z - min.z) > 512 ) {
            throw new UnsupportedOperationException( "Points of interest cannot be more than half a tile size, min:" 
                                                        + min + " max:" + max );
        }

        // This is half the larger x/z span. For example, spans of 300 in x and 120 in z give a
        // radius of 150.
        this.radius = Math.max(max.x - min.x, max.z - min.z) / 2;

        // We need to know which tiles will be used for this point of interest.
        // The tiles at the four x/z corners of the bounding box are recorded.
        affectedTiles.add( TileId.fromWorld( min.x, location.y, min.z ) );
        affectedTiles.add( TileId.fromWorld( max.x, location.y, min.z ) );
        affectedTiles.add( TileId.fromWorld( min.x, location.y, max.z ) );
        affectedTiles.add( TileId.fromWorld( max.x, location.y, max.z ) );

        if( log.isTraceEnabled() ) {
            log.trace( "poi:" + this + " affectedTile:" + affectedTiles );
        }
    }

    /**
     * Fills min with the lowest child corner and max with the highest far corner, both in place.
     * It returns the integer midpoint, rounded toward min. For example, min x 0 and max x 5 give
     * center x 2.
     */
    public static Vec3i calculateRange( InsertInfo[] children, Vec3i min, Vec3i max ) {

        min.set( Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE );
        max.set( Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE );


        for( InsertInfo child : children ) {
            min.minLocal( child.getLocation() );
            max.maxLocal( child.getLocation().add( child.getSize() ) );
        }

        Vec3i size = max.subtract( min );

        // The center of the range
        return new Vec3i(min).add(size.x/2, size.y/2, size.z/2);
    }

    /**
     *  Returns the type name.
     */
    public String getType() {
        return type;
    }

    /**
     *  Returns the center location of this point of interest.
     */
    public Vec3i getLocation() {
        return location;
    }

    /**
     *  Returns the x/z radius of the point of interest.
     */
    public int getRadius() {
        return radius;
    }

    public InsertInfo[] getChildren() {
        return children;
    }

    public boolean intersects( SedectileId sedectileId ) {
        for( TileId id : getAffectedTiles() ) {
            // Two sedectiles match on their numeric id, not on object equality.
            if( id.getSedectileId().getId() == sedectileId.getId() )
                return true;
        }
        return false;
    }

    /**
     *  Checks for intersection against another POI by treating both
     *  as circles: the squared distance between the locations is compared
     *  against the squared sum of the radii.
     */
    public boolean intersects( PointOfInterest other ) {

        // The sum of the radii is squared so it can be compared with the squared distance, which
        // avoids a square root. Note that distanceSq includes y, so a height difference can
        // separate two POIs.
        double threshold = radius + other.radius;
        threshold *= threshold;

        double dSq = location.distanceSq( other.location );

        // The comparison is strict, so POIs that touch exactly do not count as intersecting.
        return dSq < threshold;
    }

    /**
     * This is a square test in x and z with half-width radius, and y is ignored.
     */
    public boolean contains( Vec3d point ) {
        double x = Math.abs(point.x - location.x);
        double z = Math.abs(point.z - location.z);
        return x <= radius && z <= radius;
    }

    @Override
    public FeatureId<PointOfInterest> getFeatureId() {
        return id;
    }

    @Override
    public Collection<TileId> getAffectedTiles() {
        return affectedTiles;
    }

    public String toString() {
        return getClass().getSimpleName() + "[id:" + id
                    + ", type:" + type
                    + ", location:" + location
                    + ", radius:" + radius + "]@" + System.identityHashCode(this);
    }
}
