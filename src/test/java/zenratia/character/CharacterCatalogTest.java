/*
 * Builds the character catalogs, namely body configs, races, skin and hair tones, pronouns,
 * clothing and names, from the "text-db" resources through textFunc, and checks their lookups and
 * their random picks with fixed-seed Randoms. The clothing test installs a static FabricTypeIndex,
 * resetting it before and in a finally block after, so no other test sees that state.
 */
package zenratia.character;

import com.jme3.math.ColorRGBA;
import com.simsilica.mblock.CellArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import zenratia.fabric.FabricConfig;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.shape.ShapeName;
import zenratia.text.ResourceTextDb;

import static org.junit.jupiter.api.Assertions.*;

@Tag("own-jvm")
public class CharacterCatalogTest {

    // As the world's text DB serves them
    private final Function<String, String> textFunc = id -> new ResourceTextDb("text-db").getText(id, null);

    @Test
    public void bodyConfigsGiveTheModelAndDefaultClothingOfARace() {
        BodyConfigIndex index = BodyConfigIndex.create(textFunc);
        BodyConfig body = index.getFirst("human");
        // find matches race and model, and a null race matches by model alone.
        assertSame(body, index.find("human", body.getModel()));
        assertSame(body, index.find((String)null, body.getModel()));
        // A model the race lacks gives null, and a race with no rows gives an empty list, not
        // null.
        assertNull(index.find("human", "dog.rig"));
        assertTrue(index.getBodyConfigs("elf").isEmpty());

        assertEquals("rig", ShapeName.parse(body.getModel()).getType());
        // The model parses as a rig shape whose file must be on the classpath under /rigs.
        assertNotNull(getClass().getResource("/rigs/" + ShapeName.parse(body.getModel()).getFullName()));
        assertEquals("underclothes", body.getClothing());
        assertEquals(1f, body.getSkinColor().a);
        assertEquals(0xc8 / 255f, body.getSkinColor().r, 0.001f);
    }

    @Test
    public void racesKeepOnlyEnabledRowsWithTheirText() {
        RaceTypeIndex index = RaceTypeIndex.create(textFunc, true);
        // Created with true, only the human row remains, so elf is unknown.
        assertEquals(1, index.getRaces().size());
        assertNull(index.getRace("elf"));
        RaceType human = index.getRace("human");
        assertEquals("Human Common", human.getFullName());
        assertTrue(human.getDescription().startsWith("Humans are found"));
        // The summary is compared after trimming, the description only by its start, and a missing
        // subtype description is null.
        assertEquals("Adaptable and common.", human.getSummary().trim());
        assertNull(human.getSubtypeDescription());
    }

    @Test
    public void tonesArePickedFromTheRacesTheyList() {
        SkinToneIndex skins = SkinToneIndex.create(textFunc);
        HairToneIndex hair = HairToneIndex.create(textFunc);
        assertEquals(3, skins.getTones().size());
        Random rand = new Random(7);
        for( int i = 0; i < 10; i++ ) {
            // Ten draws with seed 7 must each give pale for elf, and every drawn hair tone must
            // list elf.
            assertEquals("pale", skins.getRandomTone("elf", rand).getName());
            assertTrue(hair.getRandomTone("elf", rand).getRaces().contains("elf"));
        }
        assertEquals(new ColorRGBA().fromIntARGB(0xff1c1410), hair.getTones().get(0).getColor());
        // A race that no skin tone lists throws rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> skins.getRandomTone("dwarf", rand));
    }

    @Test
    public void pronounsFallBackToTheDefaultRow() {
        PronounsIndex index = PronounsIndex.create(textFunc);
        assertEquals("theirs", index.get("human").getPossessive2());
        // A null race takes the default row, whose race id is the empty string.
        assertEquals("it", index.get(null).getPersonal());
        assertEquals("", index.get(null).getRaceId());
    }

    @Test
    public void randomClothesAreLayeredAndRandomizedFabricsStayCompatible() {
        // Resetting first means the index starts from FabricConfig alone, whatever an earlier test
        // left.
        FabricTypeIndex.reset();
        FabricTypeIndex.initialize(FabricConfig.initialize());
        try {
            Map<String, String> fabrics = Map.of("linen-shirt", "linen:natural", "wool-vest", "wool:red",
                                                 "wool-pants", "wool:natural", "leather-boots", "leather:natural",
                                                 "leather-belt", "leather:dark");
            // Every clothing id gets a 32-size grid with two cells of its own fabric and one brass
            // cell of shape 2, so each type uses two fabrics.
            ClothingTypeIndex index = ClothingTypeIndex.create(textFunc, id -> {
                CellArray cells = new CellArray(32);
                cells.setCell(4, 4, 0, FabricUtils.toCell(1, FabricTypeIndex.findType(fabrics.get(id))));
                cells.setCell(4, 5, 0, FabricUtils.toCell(1, FabricTypeIndex.findType(fabrics.get(id))));
                cells.setCell(4, 5, 1, FabricUtils.toCell(2, FabricTypeIndex.findType("metal:brass")));
                return cells;
            });

            Map<String, ClothingType> seen = new HashMap<>();
            Set<Integer> miscCounts = new HashSet<>();
            Random rand = new Random(3);
            for( int i = 0; i < 40; i++ ) {
                List<String> ids = new ArrayList<>();
                for( ClothingType type : index.getRandomClothes("human", rand) ) {
                    ids.add(type.getClothing());
                    seen.put(type.getClothing(), type);
                }
                // Pants, then shirt parts on rising layers, then feet, then 0-2 misc
                int misc = Collections.frequency(ids, "leather-belt");
                int feet = ids.indexOf("leather-boots");
                assertEquals("wool-pants", ids.get(0));
                // Everything between the pants at index 0 and the boots must be a shirt, a vest,
                // or a shirt then a vest.
                assertTrue(List.of(List.of("linen-shirt"), List.of("wool-vest"), List.of("linen-shirt", "wool-vest"))
                               .contains(ids.subList(1, feet)), ids.toString());
                // The boots come right before the belts: for pants, shirt, vest, boots, belt the
                // size is 5, misc 1 and feet 5 - 1 - 1 = 3.
                assertEquals(ids.size() - misc - 1, feet);
                miscCounts.add(misc);
            }
            // Over the 40 seeded draws every count of 0, 1 and 2 belts must occur, and all five
            // types must appear.
            assertEquals(Set.of(0, 1, 2), miscCounts);
            assertEquals(5, seen.size());

            ClothingType vest = seen.get("wool-vest");
            assertEquals("red wool Vest", vest.getFullName());
            // The fabric's variant leads the name, yet a natural variant is left out, giving
            // "leather Boots" beside "red wool Vest".
            assertEquals("leather Boots", seen.get("leather-boots").getFullName());
            // getFabrics collects the distinct fabrics found in the type's cells.
            assertEquals(Set.of("wool:red", "metal:brass"), vest.getFabrics());

            // Each fabric is swapped for one of its group, the same one everywhere it is used
            SimilarFabricIndex similar = new SimilarFabricIndex(true);
            for( int i = 0; i < 10; i++ ) {
                ClothingType copy = vest.randomize(similar, rand);
                CellArray cells = copy.getCells();
                // Both cells that held wool:red must get the same replacement, from the linen,
                // wool, twill and burlap set.
                assertEquals(cells.getCell(4, 4, 0), cells.getCell(4, 5, 0));
                String cloth = FabricTypeIndex.get(FabricUtils.toFabric(cells.getCell(4, 4, 0))).getName();
                assertTrue(Set.of("linen", "wool", "twill", "burlap").contains(cloth), cloth);
                // The brass cell stays metal and keeps shape 2.
                assertEquals("metal", FabricTypeIndex.get(FabricUtils.toFabric(cells.getCell(4, 5, 1))).getName());
                assertEquals(2, FabricUtils.toShape(cells.getCell(4, 5, 1)));
            }
            // randomize works on a copy, so the vest's own primary fabric is unchanged.
            assertEquals("wool:red", vest.getPrimaryFabric());
        } finally {
            FabricTypeIndex.reset();
        }
    }

    @Test
    public void randomClothesOfARaceWithoutMiscPartsHaveNone() {
        // A table given inline: -1 keeps a type out of that layer, and no misc rows exist for elf.
        ClothingTypeIndex index = ClothingTypeIndex.create("clothing\tname\tshirtLayer\tpantsLayer\tfeetLayer\tmiscLayer\traces\n"
                + "tunic\tTunic\t0\t-1\t-1\t-1\telf\n"
                + "leggings\tLeggings\t-1\t0\t-1\t-1\telf\n"
                + "sandals\tSandals\t-1\t-1\t0\t-1\telf\n", null);
        Random rand = new Random(3);
        for( int i = 0; i < 20; i++ ) {
            List<String> ids = new ArrayList<>();
            for( ClothingType type : index.getRandomClothes("elf", rand) ) {
                ids.add(type.getClothing());
            }
            // All 20 draws give the same order, pants then shirt then feet, with no misc part.
            assertEquals(List.of("leggings", "tunic", "sandals"), ids);
        }
    }

    @Test
    public void namesAreBuiltFromTheStemsOfEachKind() {
        CharacterNameGenerator names = CharacterNameGenerator.create(textFunc);
        Random rand = new Random(11);
        for( String kind : Arrays.asList("human-male", "human-female", "elf-male", "elf-female") ) {
            // Male kinds must end in ric, win or bert and female kinds in ra, wyn or bet.
            List<String> suffixes = kind.endsWith("-male") ? Arrays.asList("ric", "win", "bert")
                                                           : Arrays.asList("ra", "wyn", "bet");
            for( int i = 0; i < 5; i++ ) {
                String[] name = names.generateName(kind, rand);
                assertTrue(Character.isUpperCase(name[0].charAt(0)), name[0]);
                assertTrue(suffixes.stream().anyMatch(name[0]::endsWith), kind + ":" + name[0]);
                // The second element must be one of the nine joins of Ash, Hol or Mill with ford,
                // wood or er.
                assertTrue(name[1].matches("(Ash|Hol|Mill)(ford|wood|er)"), name[1]);
            }
        }
    }
}
