package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Marks a place to show on the map: its type (as a string id), the radius of
 *  the area it covers, its location and the tile that holds the location, so
 *  markers can be looked up by tile.  The parent is the entity the marker
 *  belongs to, null for none.
 */
public class MapMarker implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(MapMarker.class);

    private EntityId parent;
    // Field names used by filters
    private int typeId;
    /**
     * Derived from location in the constructor and stored as a plain long so markers can be
     * filtered by tile.
     */
    private long tileId;
    private int radius;
    private Vec3d location;

    private MapMarker() {
    }

    public MapMarker( EntityId parent, int typeId, int radius, Vec3d location ) {
        this.parent = parent;
        this.typeId = typeId;
        this.radius = radius;
        // Copied so a later change to the caller's vector cannot move the marker away from the
        // tile computed below.
        this.location = location.clone();
        // The tile is fixed at creation; a marker at a new place needs a new component.
        this.tileId = TileId.fromWorld(location.x, location.y, location.z).getId();
    }

    public static MapMarker create( String type, int radius, Vec3d location, EntityData ed ) {
        // No parent.
        return create(null, type, radius, location, ed);
    }

    /**
     *  Creates the marker, registering the type string if it is new.
     */
    public static MapMarker create( EntityId parent, String type, int radius, Vec3d location, EntityData ed ) {
        // Lookup first and add only on a negative id, so existing types keep their id.
        int id = ed.getStrings().getStringId(type, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(type, true);
        }
        return new MapMarker(parent, id, radius, location);
    }

    public EntityId getParent() {
        return parent;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getType( EntityData ed ) {
        // typeId is a string id, meaningful only with the EntityData that made it.
        return ed.getStrings().getString(typeId);
    }

    public int getRadius() {
        return radius;
    }

    public Vec3d getLocation() {
        return location.clone();
    }

    public TileId getTileId() {
        return new TileId(tileId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("parent", parent)
                .add("typeId", typeId)
                .add("radius", radius)
                .add("location", location)
                .add("tileId", tileId)
                .toString();
    }
}
