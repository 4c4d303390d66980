/*
 * Tests the substance catalogue: the static SubstanceTypeIndex built from SubstanceTypeConfig,
 * lookups by name and by slot, the stored file form and its update merge, and findSubstances.
 * findSubstances breaks a block type's substances down into base ingredients through the
 * BlockTypeIndex. Each test starts from a freshly initialized substance index, and both static
 * indexes are reset afterwards because the second test fills the block index as well.
 */
package zenratia.mblock;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.Substance;
import com.simsilica.mblock.io.BlockTypeData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.mblock.io.SubstanceTypeData;

import static org.junit.jupiter.api.Assertions.*;

@Tag("own-jvm")
public class SubstanceCatalogTest {

    @TempDir
    Path dir;

    @BeforeEach
    public void initialize() {
        SubstanceTypeIndex.reset();
        SubstanceTypeIndex.initialize(SubstanceTypeConfig.initialize());
    }

    @AfterEach
    public void reset() {
        SubstanceTypeIndex.reset();
        BlockTypeIndex.reset();
    }

    @Test
    public void catalogueIndexesStoresAndMerges() throws Exception {
        assertEquals(34, SubstanceTypeIndex.getTypeCount());
        // Slot -1 resolves to the bad type instead of failing.
        assertEquals("bad", SubstanceTypeIndex.get(-1).getName());
        assertSame(SubstanceTypeIndex.get("stone"), SubstanceTypeIndex.get(21));
        assertTrue(SubstanceTypeIndex.getBaseTypes().contains(SubstanceTypeIndex.get("stone")));
        assertFalse(SubstanceTypeIndex.getBaseTypes().contains(SubstanceTypeIndex.get("cobble")));
        assertThrows(IllegalStateException.class, () -> SubstanceTypeIndex.initialize(SubstanceTypeConfig.initialize()));
        // A path that loads nothing gives null instead of an exception.
        assertNull(SubstanceTypeData.load("/substances.subs"));

        File file = dir.resolve("substances.subs").toFile();
        SubstanceTypeData.store(SubstanceTypeIndex.toData(), new FileOutputStream(file));
        SubstanceTypeData local = SubstanceTypeData.load(new FileInputStream(file));
        assertEquals(Arrays.asList(SubstanceTypeIndex.getTypes()), Arrays.asList(local.types));
        // A freshly built config holds nothing that the stored copy lacks, so update reports no
        // change.
        assertFalse(local.update(SubstanceTypeConfig.initialize()));

        // A newer set with bronze inserted first and clay changed: bronze is appended, clay
        // keeps its slot
        List<SubstanceType> newer = new ArrayList<>(Arrays.asList(SubstanceTypeConfig.initialize().types));
        SubstanceType clay = new SubstanceType("clay", 2, 1, 1.8, 0.6);
        newer.set(3, clay);
        newer.add(0, new SubstanceType("bronze", 5, 4, 8.8, 0.4, new Substance("copper", 0.9)));
        // Once bronze is inserted at 0, the newer set's bad index 1 is the old slot 0, so the
        // local bad index stays 0. Bronze is appended as slot 34, and clay, changed but matched by
        // name, keeps slot 3 with the new object.
        assertTrue(local.update(new SubstanceTypeData(newer.toArray(new SubstanceType[0]), 1)));
        assertEquals(35, local.types.length);
        assertSame(clay, local.types[3]);
        assertEquals(0, local.badTypeIndex);

        Path index = dir.resolve("substances.index");
        local.writeIndex(index.toFile());
        List<String> lines = Files.readAllLines(index);
        assertTrue(lines.get(0).startsWith("# Generated:"));
        // Unlike the fabric index file, slot 0 is listed here, so line n + 1 holds slot n.
        assertEquals("[0] bad", lines.get(1));
        assertEquals("[34] bronze", lines.get(35));
    }

    @Test
    public void findSubstancesGivesBaseIngredientsOfABlockType() throws Exception {
        // The shipped block set with two mixed blocks added
        BlockTypeData data = BlockTypeData.load("/blocks.bset");
        // Copies the shipped block types and leaves two free slots at the end for the mixed
        // blocks.
        BlockType[] types = Arrays.copyOf(data.types, data.types.length + 2);
        int mudStone = types.length - 2;
        int wall = types.length - 1;
        types[mudStone] = new BlockType(new BlockName("mud-stone", "cube"), new Substance("mud-stone", 1));
        types[wall] = new BlockType(new BlockName("wall", "cube"), new Substance("cobble", 0.5), new Substance("glass", 0.5));
        BlockTypeIndex.initialize(new BlockTypeData(types, data.badTypeIndex));
        int dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"), -1);
        int bladderLow = BlockTypeIndex.findType(new BlockName("bladder-low", "cube"), -1);
        int fire = BlockTypeIndex.findType(new BlockName("fire", "cube"), -1);

        // dirt is a mix of base types, amounts scale down the mix
        assertEquals(Arrays.asList(new Substance("sand", 0.4), new Substance("stone", 0.4), new Substance("clay", 0.2)),
                     SubstanceTypeIndex.findSubstances(dirt));
        assertEquals(Arrays.asList(new Substance("hide", 0.5)), SubstanceTypeIndex.findSubstances(bladderLow));
        assertTrue(SubstanceTypeIndex.findSubstances(fire).isEmpty());

        // An ingredient reached through two branches counts in both: mud-stone holds stone
        // itself and in its dirt, the wall's sand is in its cobble's mortar and in its glass
        assertEquals(0.88, amount(SubstanceTypeIndex.findSubstances(mudStone), "stone"), 1e-9);
        assertEquals(0.685, amount(SubstanceTypeIndex.findSubstances(wall), "sand"), 1e-9);

        // Another set after a reset leaves nothing of the first: here dirt is a base type
        SubstanceTypeIndex.reset();
        // This set knows only bad and dirt, both base types, so dirt's block breaks down to itself
        // at amount 1, while the block index still holds the earlier types.
        SubstanceTypeIndex.initialize(new SubstanceType[] { new SubstanceType("bad", 0, 0, 0, 0.5),
                                                            new SubstanceType("dirt", 0, 0, 0, 0.5) }, 0);
        assertEquals(2, SubstanceTypeIndex.getBaseTypes().size());
        assertEquals(Arrays.asList(new Substance("dirt", 1)), SubstanceTypeIndex.findSubstances(dirt));
    }

    static double amount( List<Substance> parts, String name ) {
        // Sums the amounts of all entries whose substance name matches, giving 0 when none match.
        return parts.stream().filter(s -> s.getName().getName().equals(name)).mapToDouble(Substance::getAmount).sum();
    }
}
