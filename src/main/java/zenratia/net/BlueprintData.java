package zenratia.net;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field except the transient cell array travels with this object.
 */
public class BlueprintData {

    static Logger log = LoggerFactory.getLogger(BlueprintData.class);

    /**
     * Null for a new blueprint; otherwise the existing blueprint entity to update.
     */
    public EntityId blueprintId;
    public String name;
    public String objectName;
    public Vec3i offset;
    /**
     * Carved shapes get a "c_" prefix on their shape name.
     */
    public boolean carved;
    /**
     * It defaults to 1.0, so a blueprint that never sets scale keeps its full size.
     */
    public double scale = 1.0;
    /**
     * Transient, so the cell array is not serialized; it is sent as separate bytes through
     * saveBlueprintData.
     */
    public transient CellArray array;

    public BlueprintData() {
    }

    @Override
    public String toString() {
        // On a received copy, array stays null until it is set from the separately sent bytes.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add( "blueprintId", blueprintId )
                .add( "name", name )
                .add( "objectName", objectName )
                .add( "offset", offset )
                .add( "carved", carved )
                .add( "scale", scale )
                .add( "array", array )
                .toString();
    }
}
