/*
 * Uses the shared TestServer's running AppearanceSystem. The tests compute a base shape directly,
 * and they create characters and worn items and then wait for the system to give each character a
 * composite shape name. In that name the add-ons (hair color .hc, skin color .sc, skin variation
 * .sv, and clothing .fab) come before the rig. Entities made here are removed at the end of each
 * test. The second test adds a body config to the shared index on the game thread and removes it
 * in finally.
 */
package zenratia.sim;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;

import java.util.List;

import zenratia.character.BodyConfig;
import zenratia.character.BodyConfigIndex;
import zenratia.es.*;
import zenratia.net.server.TestServer;
import zenratia.shape.ShapeName;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;

public class AppearanceSystemTest {

    /**
     *  A clothing cell array with one fabric value at the bottom of column 0,0,
     *  stored as the appearance system reads it.
     */
    static String storeClothing( CellArrayStorage storage, int value ) {
        // A 32-cube array in which only (0, 0, 0) is set, so a merged outfit can be read one
        // column cell at a time.
        CellArray cells = new CellArray(32, 32, 32);
        cells.setCell(0, 0, 0, value);
        // The stored array's id string becomes the name of a "fab" shape, and the composite string
        // of that shape is returned.
        return new ShapeName("fab", storage.store(cells).toIdString()).toCompositeString();
    }

    @Test
    public void appearanceGivesTheCharacterAShapeWithItsOutfit() throws Exception {
        EntityData ed = TestServer.getEntityData();
        WorldManager world = TestServer.get().getWorldManager();
        CellArrayStorage storage = world.getCellArrayStorage();
        AppearanceSystem appearance = TestServer.get().getSystems().get(AppearanceSystem.class);

        // The body config's default clothing is a design that the start made under the world entity
        EntityId under = ed.findEntity(Filters.and(ClothingInfo.class,
                Filters.fieldEquals(ClothingInfo.class, "parent", world.getWorldEntity()),
                Filters.fieldEquals(ClothingInfo.class, "name", "underclothes")), ClothingInfo.class);
        String underShape = ed.getComponent(under, ShapeInfo.class).getShapeName(ed);

        Race race = Race.create("human", ed);
        HairColor hair = new HairColor(0xff4a3020);
        SkinColor skin = new SkinColor(0xffc8a07d);
        SkinVariation variation = new SkinVariation(2);
        // The expected base shape puts the underclothes shape first, then the hair color, skin
        // color and variation, and ends with the female human rig.
        assertEquals(underShape + ",4a3020.hc,c8a07d.sc,2.sv,human/female/human-female.rig",
                     appearance.calculateBaseShape(race, hair, skin, variation).toCompositeString());

        // A character with two worn items (layer 1 on top of layer 0) and a carried one
        EntityId character = ed.createEntity();
        ed.setComponents(character, new Name("dresser"), ObjectTypeInfo.create("PlayerCharacter", ed),
                         race, hair, skin, variation);
        // Each pair is {layer, cell value}: layer 1 holds 7, layer 0 holds 5, and layer -1 holds
        // 9.
        int[][] items = { { 1, 7 }, { 0, 5 }, { -1, 9 } };
        EntityId[] worn = new EntityId[items.length];
        for( int i = 0; i < items.length; i++ ) {
            worn[i] = ed.createEntity();
            ed.setComponents(worn[i], ShapeInfo.create(storeClothing(storage, items[i][1]), 1, ed),
                             new WornBy(character, items[i][0]));
        }
        // The outfit stacks the worn items by layer: 5 at the bottom of the column, then 7
        assertTrue(TestServer.waitFor(30, () -> {
            ShapeInfo info = ed.getComponent(character, ShapeInfo.class);
            ShapeName shape = info == null ? null : ShapeName.parse(info.getShapeName(ed));
            // The shape must have exactly four add-ons: hair color, skin color, variation and the
            // outfit, which is the fourth.
            if( shape == null || shape.getAddOns().size() != 4 ) {
                return false;
            }
            ShapeName outfit = shape.getAddOns().get(3);
            // Loads the outfit's merged cell array by the id in its shape name.
            CellArray cells = storage.apply(CellArrayId.fromString(outfit.getName()));
            // Here the outfit stands where the base shape had the underclothes, and the empty cell
            // at z = 2 shows that the layer -1 item was not stacked.
            return ("4a3020.hc,c8a07d.sc,2.sv," + outfit.toCompositeString() + ",human/female/human-female.rig")
                        .equals(shape.toCompositeString())
                && cells.getCell(0, 0, 0) == 5 && cells.getCell(0, 0, 1) == 7 && cells.getCell(0, 0, 2) == 0;
        }));

        ed.removeEntity(character);
        for( EntityId id : worn ) {
            ed.removeEntity(id);
        }
    }

    static String shape( EntityData ed, EntityId id ) {
        ShapeInfo info = ed.getComponent(id, ShapeInfo.class);
        // Returns null when the entity has no ShapeInfo.
        return info == null ? null : info.getShapeName(ed);
    }

    @Test
    public void bodyTypeAndTakingClothesOffChangeTheShape() throws Exception {
        EntityData ed = TestServer.getEntityData();
        CellArrayStorage storage = TestServer.get().getWorldManager().getCellArrayStorage();
        // A second body type for the race, next to the default one
        List<BodyConfig> human = TestServer.get().getSystems().get(BodyConfigIndex.class).getBodyConfigs("human");
        // Parses a tab-separated table with a header row, which maps the human race to male.rig
        // with underclothes.
        BodyConfig male = BodyConfigIndex.create("raceId\tmodel\tclothing\nhuman\tmale.rig\tunderclothes").getFirst("human");
        // The index's live list is changed on the game thread, so the appearance system sees the
        // new body type.
        TestServer.onGame(() -> human.add(male));
        try {
            EntityId a = ed.createEntity();
            EntityId b = ed.createEntity();
            ed.setComponents(a, Race.create("human", ed), new SkinVariation(1));
            ed.setComponents(b, Race.create("human", ed), new SkinVariation(2));
            // With no BodyType set, the character gets the default female human rig.
            assertTrue(TestServer.waitFor(30, () -> "1.sv,human/female/human-female.rig".equals(shape(ed, a))), shape(ed, a));

            // A body type change picks that type's model
            ed.setComponent(a, BodyType.create("male.rig", ed));
            assertTrue(TestServer.waitFor(30, () -> "1.sv,male.rig".equals(shape(ed, a))), shape(ed, a));

            // An item moved from a to b, then taken off b, leaves each without it
            EntityId item = ed.createEntity();
            ed.setComponents(item, ShapeInfo.create(storeClothing(storage, 5), 1, ed), new WornBy(a, 0));
            assertTrue(TestServer.waitFor(30, () -> shape(ed, a).contains(".fab,")), shape(ed, a));
            ed.setComponent(item, new WornBy(b, 0));
            // String.valueOf guards against b having no shape yet; the item must show on b and no
            // longer on a.
            assertTrue(TestServer.waitFor(30, () -> "1.sv,male.rig".equals(shape(ed, a)) && String.valueOf(shape(ed, b)).contains(".fab,")));
            ed.removeComponent(item, WornBy.class);
            // Once the item is taken off, b goes back to a plain shape with its own variation.
            assertTrue(TestServer.waitFor(30, () -> "2.sv,human/female/human-female.rig".equals(shape(ed, b))), shape(ed, b));
            for( EntityId id : new EntityId[] { a, b, item } ) {
                ed.removeEntity(id);
            }
        } finally {
            // The added body config is removed in finally, so other tests see the index as it was.
            TestServer.onGame(() -> human.remove(male));
        }
    }
}
