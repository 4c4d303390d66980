/*
 * Stores a door tree loaded from resources in a temporary folder and checks that its id exists,
 * reads back equal and survives a string round trip. A second storage opened on the same folder
 * gives a new tree a different id, the first storage then reads both, and an unused id 999 reports
 * false and null.
 */
package zenratia.assembly.db;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.assembly.Subassembly;
import zenratia.assembly.io.SubassemblyJson;

import static org.junit.jupiter.api.Assertions.*;

public class DefaultSubassemblyStorageTest {

    @Test
    public void storesTreeAndGetsItBackById( @TempDir File dir ) {
        Subassembly door = SubassemblyJson.loadResource("door.assembly");
        SubassemblyStorage storage = new DefaultSubassemblyStorage(new File(dir, "assemblies"));
        SubassemblyId id = storage.store(door);
        assertTrue(storage.exists(id));
        assertEquals(door, storage.get(id));
        assertEquals(id, SubassemblyId.fromString(id.toIdString()));

        // A reopened folder never hands out a used id again
        Subassembly box = new Subassembly("3.ca");
        SubassemblyId next = new DefaultSubassemblyStorage(new File(dir, "assemblies")).store(box);
        assertNotEquals(id, next);
        // apply returns the same tree as get.
        assertEquals(door, storage.apply(id));
        assertEquals(box, storage.get(next));
        assertFalse(storage.exists(new SubassemblyId(999)));
        assertNull(storage.get(new SubassemblyId(999)));
    }
}
