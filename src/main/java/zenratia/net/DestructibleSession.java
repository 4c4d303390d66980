/*
 * Fetches an entity's cell data, either as raw bytes or as a CellArray.
 */
package zenratia.net;

import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;

public interface DestructibleSession {
    public byte[] getObjectCellBytes( EntityId id );
    public CellArray getObjectCellArray( EntityId id );
}
