/*
 * Checks ShapeName's composite string form, in which the add-ons come first, separated by commas,
 * and the last part is the base. Each part is written as name.type, with an optional "0x" hex flag
 * prefix followed by an underscore. The test parses such a string, edits the add-ons, and checks
 * that writing it back and parsing it again gives an equal name.
 */
package zenratia.shape;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ShapeNameTest {

    @Test
    public void parsesAndComposesNamesWithAddOns() {
        // The last comma-separated part becomes the base; "12.fab" becomes an add-on with no flag,
        // and "0x1a_shirt.fab" becomes an add-on with the flag 0x1a.
        ShapeName name = ShapeName.parse("12.fab,0x1a_shirt.fab,human/female/human-female.rig");
        assertEquals("rig", name.getType());
        assertEquals("human/female/human-female", name.getName());
        assertEquals("human/female/human-female.rig", name.getFullName());
        List<ShapeName> addOns = name.getAddOns();
        assertEquals(List.of(new ShapeName("fab", "12"), new ShapeName("fab", "shirt", 0x1a)), addOns);

        // getAddOns returns the name's own list, so adding to it changes the name.
        name.getAddOns().add(new ShapeName("fab", "7"));
        String s = name.toCompositeString();
        // The new add-on is written after the existing ones and before the base.
        assertEquals("12.fab,0x1a_shirt.fab,7.fab,human/female/human-female.rig", s);
        assertEquals(name, ShapeName.parse(s));
        // clearAddOns gives a name with the same base, so equalsBase holds while the add-ons
        // differ.
        assertTrue(name.equalsBase(name.clearAddOns()));
        assertTrue(name.clearAddOns().getAddOns().isEmpty());

        // A zero-flag name that looks flagged keeps its name through a round trip
        ShapeName odd = new ShapeName("blocks", "0x5_odd");
        assertEquals(odd, ShapeName.parse(odd.toCompositeString()));
    }
}
