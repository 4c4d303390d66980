/*
 * Receives an entity's changed cell: its x, y, z and type.
 */
package zenratia.sim;

import com.simsilica.es.EntityId;

public interface DestructibleListener 
{
    public void cellChanged( EntityId entity, int x, int y, int z, int type );
}
