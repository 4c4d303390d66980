/*
 * Exercises the fabric and swatch-shape catalogues: the static indexes built from their configs,
 * lookups by name and by slot, the byte and file forms of their data, and update. Update merges a
 * newer global set into a locally stored one without moving any slot already given out. The reset
 * after each test clears both static indexes, so each test starts from empty.
 */
package zenratia.fabric;

import com.jme3.math.ColorRGBA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;

import static org.junit.jupiter.api.Assertions.*;

@Tag("own-jvm")
public class FabricCatalogTest {

    @TempDir
    Path dir;

    @AfterEach
    public void resetIndexes() {
        FabricTypeIndex.reset();
        SwatchShapeIndex.reset();
    }

    @Test
    public void fabricCatalogueIndexesStoresAndMerges() throws Exception {
        FabricTypeIndex.reset();
        FabricTypeIndex.initialize(FabricConfig.initialize());
        assertEquals(68, FabricTypeIndex.getTypeCount());
        assertEquals("linen:natural", FabricTypeIndex.get(FabricTypeIndex.getBadTypeIndex()).getFullName());
        // Slot 500 is past the end, so get falls back to the bad type, which is slot 1 here.
        assertSame(FabricTypeIndex.get(1), FabricTypeIndex.get(500));
        assertEquals(17, FabricTypeIndex.getVariations("wool").size());
        int red = FabricTypeIndex.findType("wool:red");
        assertEquals(red, FabricTypeIndex.findType("wool", "red"));
        assertThrows(IllegalStateException.class, () -> FabricTypeIndex.initialize(FabricConfig.initialize()));

        // The network form and the world file give the same types back
        FabricTypeData data = FabricTypeData.fromBytes(FabricTypeData.toBytes(FabricTypeIndex.toData()));
        assertEquals(Arrays.asList(FabricTypeIndex.getTypes()), Arrays.asList(data.types));
        File file = dir.resolve("fabrics.fabs").toFile();
        FabricTypeData.store(data, new FileOutputStream(file));
        FabricTypeData local = FabricTypeData.load(new FileInputStream(file));
        assertEquals(1, local.badTypeIndex);
        // update returns false when the incoming set brings nothing new.
        assertFalse(local.update(data));
        // A path that does not exist loads as null instead of throwing.
        assertNull(FabricTypeData.load("/no-such.fabs"));

        // A newer global set with a type inserted early, wool:red changed and made the bad type:
        // the local indexes stay, the new type is appended
        List<FabricType> newer = new ArrayList<>(Arrays.asList(data.types));
        FabricType redder = new FabricType("wool", "red").diffuse(new FabricTexture(ColorRGBA.Red));
        newer.set(red, redder);
        newer.add(2, new FabricType("silk", "white").diffuse(new FabricTexture(ColorRGBA.White)));
        // Inserting silk:white at slot 2 moves the changed wool:red one slot later, so red + 1
        // names it as the bad type of the newer set. update matches by name: wool:red keeps slot
        // red with the new definition, the bad index maps back to red, and silk:white is appended
        // as slot 68.
        assertTrue(local.update(new FabricTypeData(newer.toArray(new FabricType[0]), red + 1)));
        assertEquals(69, local.types.length);
        assertSame(redder, local.types[red]);
        assertEquals(red, local.badTypeIndex);

        Path index = dir.resolve("fabrics.index");
        local.writeIndex(index.toFile());
        List<String> lines = Files.readAllLines(index);
        assertTrue(lines.get(0).startsWith("# Generated:"));
        assertEquals("[1] linen:natural", lines.get(1));
        assertEquals("[68] silk:white", lines.get(68));
        assertEquals(69, lines.size());
    }

    @Test
    public void lookupsFollowANewBadTypeAndAnOverride() {
        FabricTypeData data = FabricConfig.initialize();
        FabricTypeIndex.reset();
        FabricTypeIndex.initialize(data.types.clone(), data.badTypeIndex);
        int red = FabricTypeIndex.findType("wool:red");
        FabricTypeIndex.setBadTypeIndex(red);
        // After setBadTypeIndex, out-of-range lookups fall back to wool:red.
        assertEquals("wool:red", FabricTypeIndex.get(500).getFullName());

        FabricType redder = new FabricType("wool", "red").diffuse(new FabricTexture(ColorRGBA.Red));
        // override swaps the definition in its slot: the fallback and the wool variations now
        // return the new object, and the wool variations still number 17.
        FabricTypeIndex.override(red, redder);
        assertSame(redder, FabricTypeIndex.get(500));
        assertEquals(17, FabricTypeIndex.getVariations("wool").size());
        assertTrue(FabricTypeIndex.getVariations("wool").stream().anyMatch(t -> t == redder));
    }

    @Test
    public void swatchCatalogueIndexesStoresAndMerges() throws Exception {
        SwatchShapeIndex.reset();
        // Built again for a second world in the same process: still the same 219 slots
        ShapeConfig.initialize();
        SwatchShapeIndex.initialize(ShapeConfig.initialize());
        assertEquals(219, SwatchShapeIndex.getShapeCount());
        assertEquals("square-full-0", SwatchShapeIndex.get(SwatchShapeIndex.getBadShapeIndex()).getFullName());
        // Every subset of the directions, in ascending mask order
        List<Integer> masks = new ArrayList<>();
        // Bits 2, 4 and 8 give eight subsets, which are listed from 0 to 14.
        for( SwatchShape shape : SwatchShapeIndex.getEdgeMasks("edge", "top") ) {
            masks.add(shape.getEdgeMask());
        }
        assertEquals(Arrays.asList(0, 2, 4, 6, 8, 10, 12, 14), masks);
        int edgeTop = SwatchShapeIndex.findShape("edge-top-e");
        // edge-top-e sits seven slots after the group's base shape, so it is the last of the
        // eight.
        assertEquals(edgeTop - 7, SwatchShapeIndex.findBaseShape("edge", "top"));

        SwatchShapeData data = SwatchShapeData.fromBytes(SwatchShapeData.toBytes(SwatchShapeIndex.toData()));
        assertEquals(Arrays.asList(SwatchShapeIndex.getShapes()), Arrays.asList(data.shapes));
        File file = dir.resolve("swatch.shapes").toFile();
        SwatchShapeData.store(data, file);
        SwatchShapeData local = SwatchShapeData.load(file);
        assertFalse(local.update(data));

        List<SwatchShape> newer = new ArrayList<>(Arrays.asList(data.shapes));
        newer.add(1, new SwatchShape("patch", "round", 0));
        // patch-round-0, inserted at slot 1 and named the bad shape, is appended to the local set
        // as slot 219, and the bad index follows it there.
        assertTrue(local.update(new SwatchShapeData(newer.toArray(new SwatchShape[0]), 1)));
        assertEquals(220, local.shapes.length);
        assertEquals(219, local.badShapeIndex);

        Path index = dir.resolve("swatch.index");
        local.writeIndex(index.toFile());
        List<String> lines = Files.readAllLines(index);
        // Here too line n of the index holds slot n.
        assertEquals("[1] square-full-0", lines.get(1));
        assertEquals("[219] patch-round-0", lines.get(219));
    }
}
