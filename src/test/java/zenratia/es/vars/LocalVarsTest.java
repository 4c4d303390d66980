/*
 * Checks per-entity variables kept in an EntityData: one LocalVars per entity, defaults for names
 * never set, the last write winning, and no sharing between entities.
 */
package zenratia.es.vars;

import org.junit.jupiter.api.Test;

import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import static org.junit.jupiter.api.Assertions.*;

public class LocalVarsTest {

    @Test
    public void storesAndLoadsIntsAndStrings() {
        EntityData ed = new DefaultEntityData();
        EntityId player = ed.createEntity();
        LocalVars vars = LocalVars.get(player, ed);
        // A second get for the same entity and data gives back the very same instance.
        assertSame(vars, LocalVars.get(player, ed));

        assertEquals(-1, vars.loadInt("count", -1));
        assertEquals("none", vars.loadString("title", "none"));

        vars.storeInt("count", 3);
        // Storing 4 over 3 replaces the value, so the load below must see 4.
        vars.storeInt("count", 4);
        vars.storeString("title", "Knight");
        assertEquals(4, vars.loadInt("count", -1));
        assertEquals("Knight", vars.loadString("title", "none"));

        // Another entity's variables are its own
        LocalVars other = LocalVars.get(ed.createEntity(), ed);
        assertEquals(-1, other.loadInt("count", -1));
    }
}
