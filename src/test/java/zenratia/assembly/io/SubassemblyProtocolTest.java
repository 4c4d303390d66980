/*
 * Round-trips a door tree with an extra latch joint of duration 2.5 through SubassemblyProtocol
 * bytes, then checks that toBytes throws IllegalArgumentException whenever a single value of a
 * fresh "1.ca" node is past what the format accepts.
 */
package zenratia.assembly.io;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import zenratia.assembly.Joint;
import zenratia.assembly.Subassembly;
import zenratia.shape.ShapeName;

import static org.junit.jupiter.api.Assertions.*;

public class SubassemblyProtocolTest {

    @Test
    public void writesTreeWithJointsAndReadsItBack() {
        Subassembly door = SubassemblyJson.loadResource("door.assembly");
        ((Joint)door.addChild(new Joint("latch"))).setDuration(2.5);
        // equals compares classes, names, poses, joint states and children
        assertEquals(door, SubassemblyProtocol.fromBytes(SubassemblyProtocol.toBytes(door)));
    }

    @Test
    public void refusesValuesPastItsLimits() {
        // Each case breaks one limit: a coordinate of 60 either way, a negative scale, mass 200, a
        // ShapeName third value of 0x100, a 4096-character name, or 1024 children; these are
        // failing values, not the exact bounds.
        assertRefused(sub -> sub.setLocation(60, 0, 0));
        assertRefused(sub -> sub.setLocation(0, -60, 0));
        assertRefused(sub -> sub.setScale(-1));
        assertRefused(sub -> sub.setMass(200));
        assertRefused(sub -> sub.setShapeName(new ShapeName("ca", "1", 0x100)));
        assertRefused(sub -> sub.setName("x".repeat(4096)));
        assertRefused(sub -> {
            for( int i = 0; i < 1024; i++ ) {
                sub.addChild(new Subassembly());
            }
        });
    }

    private static void assertRefused( Consumer<Subassembly> change ) {
        Subassembly sub = new Subassembly("1.ca");
        change.accept(sub);
        // The setters take these values without complaint; only toBytes refuses them.
        assertThrows(IllegalArgumentException.class, () -> SubassemblyProtocol.toBytes(sub));
    }
}
