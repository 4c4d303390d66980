/*
 * Checks the ShapeFactory that ShapeRegistryBuilder builds, in three setups. The first uses a
 * given subassembly storage and a cell array lookup, the second uses a world's own storages, and
 * the third reads through a DataSession. The type suffix of a shape name selects what is built:
 * rigs, fabric, fax shapes with or without the "c_" prefix, spheres, cell array files, and
 * assemblies, while an unknown type gives null. Block types live in a static index, so they are
 * loaded before each test and reset after it.
 */
package zenratia.shape;

import com.simsilica.crig.RigShape;
import com.simsilica.es.DefaultEntityData;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlockTypeData;
import com.simsilica.mblock.phys.MBlockShape;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.assembly.AssemblyShape;
import zenratia.assembly.Subassembly;
import zenratia.assembly.db.DefaultSubassemblyStorage;
import zenratia.assembly.db.SubassemblyId;
import zenratia.assembly.db.SubassemblyStorage;
import zenratia.assembly.io.SubassemblyJson;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataRequest;
import zenratia.net.DataSession;
import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;

@Tag("own-jvm")
public class ShapeRegistryBuilderTest {

    @TempDir
    File dir;

    @BeforeEach
    public void loadBlocks() throws Exception {
        // The block type index is static, so it is loaded from the blocks resource before every
        // test.
        BlockTypeIndex.initialize(BlockTypeData.load("/blocks.bset"));
    }

    @AfterEach
    public void resetBlocks() {
        // The reset keeps these block types out of any test that runs next.
        BlockTypeIndex.reset();
    }

    private static CellArray cells() {
        CellArray cells = new CellArray(2);
        // The whole 2-sized array is filled with 7.
        cells.clear(7);
        return cells;
    }

    @Test
    public void createRegistryBuildsEveryShapeType() {
        SubassemblyStorage storage = new DefaultSubassemblyStorage(dir);
        CellArray cells = cells();
        // The lookup ignores the id it is given and returns the same cells every time.
        ShapeFactory<MBlockShape> shapes = ShapeRegistryBuilder.createRegistry(new DefaultEntityData(), storage, id -> cells);

        // The rig shape is built with a 60 mass.
        assertInstanceOf(RigShape.class, shapes.createShape("human/female/human-female.rig", 1, new Mass(60)));
        assertEquals(MBlockShape.class, shapes.createShape("12.fab", 1, null).getClass());
        assertNotNull(shapes.createShape("7.fax", 1, null));
        assertNotNull(shapes.createShape("c_7.fax", 1, null));
        assertNotNull(shapes.createShape("ball.sphere", 2, new Mass(1)));
        assertEquals(MBlockShape.class, shapes.createShape(new CellArrayId(5).toFileName(), 1, null).getClass());
        // A name whose type the registry does not know yields null rather than an exception.
        assertNull(shapes.createShape("nothing.none", 1, null));

        // A resource name ending in .assembly builds an AssemblyShape directly.
        assertInstanceOf(AssemblyShape.class, shapes.createShape("door.assembly", 1, new Mass(3)));
        SubassemblyId door = storage.store(SubassemblyJson.loadResource("door.assembly"));
        // The same door stored in the subassembly storage builds an AssemblyShape from its file
        // name.
        assertInstanceOf(AssemblyShape.class, shapes.createShape(door.toFileName(), 1, new Mass(3)));
        // Without joints an assembly is a plain shape
        SubassemblyId plain = storage.store(new Subassembly("1.ca"));
        assertEquals(MBlockShape.class, shapes.createShape(plain.toFileName(), 1, null).getClass());
    }

    @Test
    public void serverRegistryUsesTheWorldStorages() {
        // A world with seed 42 is made in the temporary folder.
        WorldManager world = WorldManager.createWorld(new WorldInfo(dir, "shapes", 42));
        try {
            ShapeFactory<MBlockShape> shapes = ShapeRegistryBuilder.serverRegistry(world);
            SubassemblyId door = world.getSubassemblyStorage().store(SubassemblyJson.loadResource("door.assembly"));
            assertInstanceOf(AssemblyShape.class, shapes.createShape(door.toFileName(), 1, new Mass(3)));
            CellArrayId box = world.getCellArrayStorage().store(cells());
            assertEquals(MBlockShape.class, shapes.createShape(box.toFileName(), 1, null).getClass());
            assertNotNull(shapes.createShape("7.fax", 1, null));
        } finally {
            // The world is closed in finally even when an assertion fails.
            world.close();
        }
    }

    @Test
    public void clientRegistryBuildsShapesThroughDataSession() {
        SubassemblyStorage storage = new DefaultSubassemblyStorage(dir);
        SubassemblyId door = storage.store(SubassemblyJson.loadResource("door.assembly"));
        // The client registry reads subassemblies and cell arrays through the fake session instead
        // of from storage.
        ShapeFactory<MBlockShape> shapes = ShapeRegistryBuilder.clientRegistry(new DefaultEntityData(), new FakeDataSession(storage));

        assertInstanceOf(AssemblyShape.class, shapes.createShape(door.toFileName(), 1, new Mass(3)));
        assertNotNull(shapes.createShape(new CellArrayId(5).toFileName(), 1, null));
    }

    /**
     * A DataSession in which only getSubassembly and getCellArray return data; the other members
     * return null or do nothing.
     */
    private static class FakeDataSession implements DataSession {
        private final SubassemblyStorage storage;

        FakeDataSession( SubassemblyStorage storage ) {
            this.storage = storage;
        }

        public Subassembly getSubassembly( SubassemblyId id ) {
            return storage.get(id);
        }

        public CellArray getCellArray( CellArrayId id ) {
            // Ignores the id and builds a fresh array filled with 7 on every call.
            return cells();
        }

        public FabricTypeData getFabricTypeData() { return null; }
        public byte[] getFabricTypeDataBytes() { return null; }
        public SwatchShapeData getSwatchShapeData() { return null; }
        public byte[] getSwatchShapeDataBytes() { return null; }
        public byte[] getCellArrayBytes( long blobId ) { return null; }
        public byte[] getSubassemblyBytes( long id ) { return null; }
        public void setLocale( String locale ) { }
        public String getText( String key ) { return null; }
        public byte[] getTextData( String key ) { return null; }
        public <T> void requestData( DataRequest<T> request ) { }
        public void requestData( long requestId, int dataType, Object[] args, boolean gzip ) { }
    }
}
