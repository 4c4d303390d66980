/*
 * A persistent trigger volume anchored at a tile, with three extents, an approach distance and an
 * optional entity it is visible to. The tile is kept as its raw long id and rebuilt into a TileId
 * on read. The sizes and distance are narrowed to short on construction. The changeVisibility
 * method and the create overloads all route through the six-argument constructor.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Used to define trigger information.
 *
 */
public class TriggerInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(TriggerInfo.class);

    /**
     * Storing the raw id lets tileFilter compare against a plain long.
     */
    private long tileId;
    private short xSize;
    private short ySize;
    private short zSize;
    private short approachDistance;
    private EntityId visibleTo;

    protected TriggerInfo() {
    }

    public TriggerInfo( TileId tileId, int xSize, int ySize, int zSize, int approachDistance ) {
        // This form leaves visibleTo null.
        this(tileId, xSize, ySize, zSize, approachDistance, null);
    }

    public TriggerInfo( TileId tileId, int xSize, int ySize, int zSize, int approachDistance, EntityId visibleTo ) {
        this.tileId = tileId.getId();
        // Each int is narrowed to short, so values outside -32768 to 32767 wrap. For example,
        // 40000 becomes -25536, and the getters return that wrapped value.
        this.xSize = (short)xSize;
        this.ySize = (short)ySize;
        this.zSize = (short)zSize;
        this.approachDistance = (short)approachDistance;
        this.visibleTo = visibleTo;
    }

    public static TriggerInfo create( TileId tileId, int xSize, int ySize, int zSize, int approachDistance ) {
        return create(tileId, xSize, ySize, zSize, approachDistance, null);
    }

    public static TriggerInfo create( TileId tileId, int xSize, int ySize, int zSize, int approachDistance,
                                        EntityId visibleTo ) {
        return new TriggerInfo(tileId, xSize, ySize, zSize, approachDistance, visibleTo);
    }

    /**
     * In the radius forms the radius goes into xSize, while ySize and zSize are set to 0.
     */
    public static TriggerInfo create( TileId tileId, int radius, int approachDistance ) {
        return create(tileId, radius, 0, 0, approachDistance, null);
    }

    public static TriggerInfo create( TileId tileId, int radius, int approachDistance, EntityId visibleTo ) {
        return new TriggerInfo(tileId, radius, 0, 0, approachDistance, visibleTo);
    }

    public TriggerInfo changeVisibility( EntityId visibleTo ) {
        // Every field except visibility is copied, and the tile is rebuilt from its raw id so the
        // constructor can take it apart again.
        return new TriggerInfo(new TileId(tileId), xSize, ySize, zSize, approachDistance, visibleTo);
    }

    public static ComponentFilter<TriggerInfo> tileFilter( TileId tileId ) {
        // This compares the raw long id against the stored tileId field, so it matches only
        // triggers created for that same tile id.
        return Filters.fieldEquals(TriggerInfo.class, "tileId", tileId.getId());
    }

    public TileId getTileId() {
        return new TileId(tileId);
    }

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    public int getZSize() {
        return zSize;
    }

    /**
     * A new Vec3i is built on each call from the three short sizes.
     */
    public Vec3i getSize() {
        return new Vec3i(xSize, ySize, zSize);
    }

    public int getApproachDistance() {
        return approachDistance;
    }

    public EntityId getVisibleTo() {
        return visibleTo;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("tileId", tileId)
                    .add("xSize", xSize)
                    .add("ySize", ySize)
                    .add("zSize", zSize)
                    .add("approachDistance", approachDistance)
                    .add("visibleTo", visibleTo)
                    .toString();
    }
}
