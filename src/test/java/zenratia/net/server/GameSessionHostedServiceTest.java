/*
 * Tests the server's game session service through one shared client that enters the world before
 * all tests and leaves after them. Every test therefore works on the same character, and a test
 * that moves it compares against positions it reads at its own start. The walk helper sends
 * forward movement input repeatedly and then a stop, and pos reads the body's last location. The
 * game thread applies input and creates entities asynchronously, so results are polled with
 * TestServer.waitFor, and server replies are read as text lines that the client's await matches by
 * prefix. The tests cover entering, movement, shell and command output, actions and prompts,
 * saving data, triggers, and cleanup on disconnect.
 */
package zenratia.net.server;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.simsilica.action.Option;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.TileId;

import zenratia.GameConstants;
import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.es.*;
import zenratia.net.*;
import zenratia.shape.ShapeName;

import static org.junit.jupiter.api.Assertions.*;

public class GameSessionHostedServiceTest {

    static TestClient c;
    static EntityData ed;
    /**
     * Read once on entering, before any test moves the character.
     */
    static Vec3d spawned;

    @BeforeAll
    static void enterWorld() throws Exception {
        c = TestClient.inWorld();
        ed = TestServer.getEntityData();
        spawned = ed.getComponent(c.character, SpawnPosition.class).getLocation();
    }

    @AfterAll
    static void leave() {
        c.close();
    }

    static Vec3d pos( EntityId id ) {
        BodyPosition bp = ed.getComponent(id, BodyPosition.class);
        // Returns null while the entity has no BodyPosition, so callers must expect no position
        // yet.
        return bp == null ? null : bp.getLastLocation();
    }

    static GameSessionHostedService service() throws Exception {
        return TestServer.get().getServer().getServices().getService(GameSessionHostedService.class);
    }

    static void input( Vec3d move, Quatd facing ) {
        // The input is sent with its byte flags set to 0.
        c.game.setMovementInput(new MovementInput(move, facing, (byte)0));
    }

    /**
     *  Moves forward (+z) for about the given seconds, then stands still.
     */
    static void walk( double seconds ) throws InterruptedException {
        // Re-sends forward input every 50 ms until the deadline, about 20 sends per second, so the
        // server keeps receiving current input.
        for( long end = System.nanoTime() + (long)(seconds * 1e9); System.nanoTime() < end; ) {
            input(new Vec3d(0, 0, 1), new Quatd());
            Thread.sleep(50);
        }
        // A zero move vector stops the avatar, so later tests do not start with it still walking.
        input(new Vec3d(), new Quatd());
    }

    @Test
    public void enteringStartsTheGameSession() throws Exception {
        assertEquals(c.character, c.game.getAvatar());
        assertEquals(c.character, c.game.getCharacter());

        // The expected spawn is 20 blocks above the world's spawn point.
        Vec3d spawn = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(0, 20, 0);
        // When both x and z are whole numbers, the expected spawn moves to the block's centre; for
        // example, (10, y, -3) becomes (10.5, y, -2.5).
        if( Math.floor(spawn.x) == spawn.x && Math.floor(spawn.z) == spawn.z ) {
            spawn = spawn.add(0.5, 0, 0.5);
        }
        // The body keeps its spawn position up to date as it falls from there
        assertEquals(spawn.x, spawned.x);
        assertEquals(spawn.z, spawned.z);
        assertTrue(spawned.y <= spawn.y, spawned + " spawn:" + spawn);
        assertEquals("human/female/human-female.rig", ed.getComponent(c.character, ShapeInfo.class).getShapeName(ed));
        assertNotNull(ed.getComponent(c.character, Mass.class));

        // Only the user's own characters can enter
        EntityId other = ed.createEntity();
        // A freshly created bare entity is not one of this user's characters, so entering with it
        // must fail.
        assertThrows(RuntimeException.class, () -> c.accounts.enterWorld(other));
        // Removing the entity keeps it out of later entity searches.
        ed.removeEntity(other);
    }

    @Test
    public void movementInputMovesTheAvatar() throws Exception {
        Vec3d start = pos(c.character);
        walk(1);
        // The game thread may be behind the input
        assertTrue(TestServer.waitFor(10, () -> pos(c.character).z - start.z > 1), () -> start + " -> " + pos(c.character));
        // Walking along +z with the identity facing leaves x unchanged, within 0.01.
        assertEquals(start.x, pos(c.character).x, 0.01);
    }

    @Test
    public void shellAnswersHelpAndEcho() throws Exception {
        c.game.executeShell("help");
        // Help prints one line per command, and echo comes before help.
        assertEquals("console echo <args> - Prints the specified arguments to the console.", c.await("console"));
        assertEquals("console help [command] - shows the help for all commands or a specific command.", c.await("console"));
        // $avatar expands to the character's id and ${1 + 2} is evaluated to 3.
        c.game.executeShell("echo Avatar:$avatar ${1 + 2}");
        assertEquals("console Avatar:" + c.character + " 3", c.await("console"));
        c.game.executeShell("nosuch");
        // The two spaces before "(try 'help')" are part of the expected output.
        assertEquals("console Unknown command:nosuch  (try 'help')", c.await("console"));
    }

    @Test
    public void commandsRunAsTheirCodeSays() throws Exception {
        c.game.executeCommand("record", c.character);
        walk(1);
        c.game.executeCommand("stop", c.character);
        // substring(8) removes the eight-character "console " prefix and leaves the recorded
        // seconds.
        double seconds = Double.parseDouble(c.await("console ").substring(8));
        // About one second of walking was recorded, and the wide 0.5 to 5 range allows for timing
        // jitter.
        assertTrue(seconds > 0.5 && seconds < 5, "recorded:" + seconds);

        // Playing moves the avatar along the recorded path, back to where it stopped
        Vec3d recorded = pos(c.character);
        walk(1);
        c.game.executeCommand("play", c.character);
        // A squared distance under 0.1 means the avatar ends within about 0.32 of where the
        // recording stopped.
        assertTrue(TestServer.waitFor(5, () -> pos(c.character).distanceSq(recorded) < 0.1));
        // A fresh entity has nothing recorded, so the error is printed to the console instead of
        // being thrown to the caller.
        c.game.executeCommand("play", ed.createEntity());
        assertTrue(c.await("console ").startsWith("console java.lang.IllegalStateException: Nothing recorded for:"));

        // activatePrimary is not supported: it prints nothing, so the next line is from stop
        c.game.executeCommand("activatePrimary", c.character, true);
        c.game.executeCommand("stop", c.character);
        // Stop reports the same duration as before, within 0.001, so the earlier recording still
        // stands.
        assertEquals(seconds, Double.parseDouble(c.await("console ").substring(8)), 0.001);

        // Looking down, activateSecondary picks the ground and relights its column
        Quatd down = new Quatd().fromAngles(Math.PI / 2, 0, 0);
        input(new Vec3d(), down);
        // The command waits until the server's MovementInput shows the downward facing, so the
        // pick uses it and not the earlier facing.
        assertTrue(TestServer.waitFor(5, () -> down.equals(ed.getComponent(c.character, MovementInput.class).getFacing())));
        c.game.executeCommand("activateSecondary", c.character, false);
        c.game.executeCommand("activateSecondary", c.character, true);
        assertTrue(c.await("console ").matches("console reset lighting in: [0-9.]+ ms"));
        // An unknown command name throws at the call instead of printing to the console.
        assertThrows(IllegalArgumentException.class, () -> c.game.executeCommand("nosuch", c.character));
        // Facing is reset so later tests walk with the identity rotation.
        input(new Vec3d(), new Quatd());
    }

    @Test
    public void actionsRunAndPromptsComeBack() throws Exception {
        EntityId avatar = c.character;
        c.game.runAction(avatar, "onEnteredTrigger", avatar);
        String prompt = "prompt " + avatar + " PromptType{name=Info} ";
        // onEnteredTrigger answers with an Info prompt that reads "Entered" followed by the entity
        // id.
        assertNotNull(c.await(prompt + "Entered " + avatar));
        c.game.runActionIfExists(avatar, "onExitedTrigger", avatar);
        assertNotNull(c.await(prompt + "Exited " + avatar));
        // An action name that does not exist throws when called through runAction.
        assertThrows(IllegalArgumentException.class, () -> c.game.runAction(avatar, "nosuch"));

        List<Option<EntityId>> options = new ArrayList<>(List.of(new Option<>(avatar, "Yes", "onEnteredTrigger")));
        // Calls the server-side prompt provider for this player directly; the client should then
        // receive an "options" line listing the options and the close option.
        service().getPlayerEnvs().get(avatar).getPromptProvider()
                 .showOptions(avatar, options, new Option<>(avatar, "Close", null));
        assertEquals("options " + avatar + " " + options + " close:" + new Option<>(avatar, "Close", null),
                     c.await("options"));
    }

    @Test
    public void savingCreatesEntitiesAndStoresTheirData() throws Exception {
        EntityId avatar = c.character;
        CellArray cells = new CellArray(2);
        // A 2-sized array with a single marked cell, 7 at (1, 0, 1), so the stored copy can be
        // checked cell by cell.
        cells.setCell(1, 0, 1, 7);

        BlueprintData bp = new BlueprintData();
        bp.name = "chair";
        bp.objectName = "Chair";
        bp.offset = new Vec3i(1, 2, 3);
        bp.carved = true;
        bp.array = cells;
        c.game.saveBlueprintData(bp);

        AssemblyBlueprintData asm = new AssemblyBlueprintData(null, "cart", "Cart", new Subassembly("wheel", null));
        c.game.saveAssemblyBlueprintData(asm);
        c.game.saveClothingData(new ClothingData(null, "shirt", "Shirt", cells));

        // An array lets the polling lambda store the ids it finds, because a lambda cannot assign
        // to local variables.
        EntityId[] found = new EntityId[3];
        // The && chain short-circuits, so each poll stops at the first missing entity and passes
        // only when all three exist.
        assertTrue(TestServer.waitFor(5, () ->
                (found[0] = ed.findEntity(BlueprintInfo.parentFilter(avatar), BlueprintInfo.class, ShapeInfo.class)) != null
                && (found[1] = ed.findEntity(AssemblyBlueprintInfo.parentFilter(avatar), AssemblyBlueprintInfo.class, ShapeInfo.class)) != null
                && (found[2] = ed.findEntity(Filters.fieldEquals(ClothingInfo.class, "parent", avatar), ClothingInfo.class, ShapeInfo.class)) != null));

        assertEquals("chair", ed.getComponent(found[0], BlueprintInfo.class).getName());
        assertEquals(new Vec3i(1, 2, 3), ed.getComponent(found[0], BlueprintInfo.class).getOffset());
        String shape = ed.getComponent(found[0], ShapeInfo.class).getShapeName(ed);
        assertTrue(shape.startsWith("c_") && shape.endsWith(".ca"), shape);
        // The blueprint shape is named "c_" + id + ".ca", so the substring strips 2 characters in
        // front and 3 behind; for example, "c_ab.ca" gives "ab".
        CellArray back = c.game.getCellArray(CellArrayId.fromString(shape.substring(2, shape.length() - 3)));
        assertEquals(7, back.getCell(1, 0, 1));
        assertEquals(avatar, ed.getComponent(found[0], CreatedBy.class).getCreatorId());

        String asmShape = ed.getComponent(found[1], ShapeInfo.class).getShapeName(ed);
        // The assembly's shape name part is the id string of the stored subassembly.
        SubassemblyId asmId = SubassemblyId.fromString(ShapeName.parse(asmShape).getName());
        assertEquals("wheel", c.data.getSubassembly(asmId).getName());

        String fabShape = ed.getComponent(found[2], ShapeInfo.class).getShapeName(ed);
        // The clothing shape has the type "fab", and its name part is the id of the stored cell
        // array.
        assertEquals("fab", ShapeName.parse(fabShape).getType());
        CellArrayId fabId = CellArrayId.fromString(ShapeName.parse(fabShape).getName());
        assertEquals(7, c.data.getCellArray(fabId).getCell(1, 0, 1));
        assertEquals("ClothingDesign", ed.getComponent(found[2], ObjectTypeInfo.class).getTypeName(ed));
    }

    @Test
    public void triggerActionsRunForAPlayerWalkingThroughATrigger() throws Exception {
        // A 3x3 box 5 blocks ahead, tall enough for a walk off a height, approached from 2 blocks out
        Vec3d at = pos(c.character).floor().add(-1, -40, 5).toVec3d();
        EntityId trigger = ed.createEntity();
        try {
            ed.setComponents(trigger, new SpawnPosition(GameConstants.PHYSICS_GRID, at, new Quatd()),
                             TriggerInfo.create(TileId.fromWorld(at.floor()), 2, 80, 2, 2));
            // Five seconds of walking forward carries the player into the trigger and out of it
            // again.
            walk(5);
            String prompt = "prompt " + c.character + " PromptType{name=Info} ";
            for( String event : List.of("Approaching ", "Entered ", "Exited ", "Leaving ") ) {
                assertNotNull(c.await(prompt + event + trigger), event);
            }
        } finally {
            // The trigger is removed in finally, so it cannot fire prompts during later tests.
            ed.removeEntity(trigger);
        }
    }

    @Test
    public void disconnectingCleansTheSessionUp() throws Exception {
        // A second client is used, so closing it leaves the shared client in the world.
        TestClient d = TestClient.inWorld();
        EntityId avatar = d.character;
        GameSessionHostedService service = service();
        assertTrue(service.getPlayerEnvs().containsKey(avatar));
        d.close();
        // Cleanup after a disconnect is asynchronous, so the removal from the player environments
        // is polled for up to 10 seconds.
        assertTrue(TestServer.waitFor(10, () -> !service.getPlayerEnvs().containsKey(avatar)));
        assertNull(ed.getComponent(avatar, ShapeInfo.class));
        // After cleanup, an EntityLink named "backup" that points at the avatar holds the rig
        // shape the avatar had.
        EntityId backup = ed.findEntity(EntityLink.filter("backup", null, avatar, ed), EntityLink.class);
        assertEquals("human/female/human-female.rig", ed.getComponent(backup, ShapeInfo.class).getShapeName(ed));
    }
}
