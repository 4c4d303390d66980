/*
 * Announces a change to one cell of an entity, at x, y, z, with its cell id.
 */
package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

public interface DestructibleSessionListener {
    @Asynchronous
    public void objectCellChanged( EntityId entityId, int x, int y, int z, int cellId );

}
