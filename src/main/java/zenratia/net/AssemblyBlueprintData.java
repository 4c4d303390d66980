/*
 * Carries an assembly blueprint's entity id, display name and object name, plus the Subassembly it
 * describes. It is a plain field holder used with GameSession's saveAssemblyBlueprintData, one
 * overload of which sends the assembly content separately as a byte array.
 */
package zenratia.net;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;

import zenratia.assembly.Subassembly;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssemblyBlueprintData {

    static Logger log = LoggerFactory.getLogger(AssemblyBlueprintData.class);

    public EntityId blueprintId;
    public String name;
    public String objectName;
    /**
     * Transient, so serializers that honor the modifier leave the subassembly out; its content has
     * to travel some other way, such as that byte array.
     */
    public transient Subassembly subassembly;

    public AssemblyBlueprintData() {
    }
    public AssemblyBlueprintData( EntityId blueprintId, String name, String objectName, Subassembly subassembly ) {
        this.blueprintId = blueprintId;
        this.name = name;
        this.objectName = objectName;
        this.subassembly = subassembly;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add( "blueprintId", blueprintId )
                .add( "name", name )
                .add( "objectName", objectName )
                .add( "subassembly", subassembly )
                .toString();
    }
}
