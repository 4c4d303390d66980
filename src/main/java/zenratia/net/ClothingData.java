/*
 * Carries a clothing item's entity id, display name and object name, plus its cell array. It is a
 * plain field holder passed to GameSession's saveClothingData, one overload of which sends the
 * cell data separately as bytes.
 */
package zenratia.net;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClothingData {

    static Logger log = LoggerFactory.getLogger(ClothingData.class);

    public EntityId clothingId;
    public String name;
    public String objectName;
    /**
     * Transient, so serializers that honor that modifier omit the cell array from the sent fields.
     */
    public transient CellArray array;

    public ClothingData() {
    }
    public ClothingData( EntityId clothingId, String name, String objectName, CellArray array ) {
        this.clothingId = clothingId;
        this.name = name;
        this.objectName = objectName;
        this.array = array;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add( "clothingId", clothingId )
                .add( "name", name )
                .add( "objectName", objectName )
                .add( "array", array )
                .toString();
    }
}
