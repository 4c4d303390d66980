/*
 * Checks, on the shared running test server, that an entity carrying AttachedTo is given a
 * BodyPosition relative to its parent. The parent can be a plain rigid body, a player's rig hand
 * point, or a parent whose body only loads after the attachment exists. attach builds the item, at
 * polls its BodyPosition, and each test waits with TestServer.waitFor until the expected parent
 * and location appear. Entities are removed at the end because the server is shared with other
 * tests.
 */
package zenratia.sim;

import org.junit.jupiter.api.Test;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.CharacterRig;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import zenratia.GameConstants;
import zenratia.es.AttachedTo;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class AttachmentSystemTest {

    /**
     * Makes a small "tool.sphere" item attached with an identity rotation; a null point is used
     * below for attaching to the parent body itself rather than to a named rig point.
     */
    static EntityId attach( EntityData ed, EntityId parent, String point, Vec3d offset ) {
        EntityId item = ed.createEntity();
        ed.setComponents(item, AttachedTo.create(parent, point, offset, new Quatd(), ed),
                         ShapeInfo.create("tool.sphere", 0.2, ed));
        return item;
    }

    /**
     * Returns false while the item has no BodyPosition or location yet, so it can be polled before
     * the attachment system has run; otherwise it needs the given parent and a location within
     * 1e-6 of loc.
     */
    static boolean at( EntityData ed, EntityId item, EntityId parent, Vec3d loc ) {
        BodyPosition pos = ed.getComponent(item, BodyPosition.class);
        return pos != null && parent.equals(pos.getLastParentId())
            && pos.getLastLocation() != null && pos.getLastLocation().subtract(loc).length() < 1e-6;
    }

    @Test
    public void attachmentsFollowTheBodyAndTheRigHand() throws Exception {
        EntityData ed = TestServer.getEntityData();
        MovementSystem movement = TestServer.get().getSystems().get(MovementSystem.class);

        // A plain rigid ball: the attachment sits at its offset from the parent
        EntityId ball = ed.createEntity();
        // Spawned 4.5 along x and 3 above the spawn point; the second test uses -4.5 so the two
        // balls don't share a spot.
        Vec3d loc = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(4.5, 3, 0.5);
        ed.setComponents(ball, new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                         ShapeInfo.create("ball.sphere", 1, ed), new Mass(5));
        EntityId onBall = attach(ed, ball, null, new Vec3d(0, 1, 0));
        // The expected location is the offset itself, so the attachment's BodyPosition holds a
        // position relative to the parent, not a world position.
        assertTrue(TestServer.waitFor(60, () -> at(ed, onBall, ball, new Vec3d(0, 1, 0))));

        // A player's rig: the attachment follows the hand point as the player walks
        EntityId player = PlayerMovementTest.createPlayer(2);
        EntityId inHand = attach(ed, player, "hand.right", new Vec3d());
        // The player's physics shape is its CharacterRig, whose hand point the attachment must
        // track.
        CharacterRig rig = (CharacterRig)movement.getBody(player).shape;
        // The rig is posed on the game thread
        Vec3d rest = TestServer.onGame(() -> rig.getAttachmentPoint("hand.right").getTranslation().clone());
        // The item should sit at the rest pose of the hand before the player moves.
        assertTrue(TestServer.waitFor(30, () -> at(ed, inHand, player, rest)));
        // Forward input along z makes the player walk, which poses the rig and moves the hand away
        // from rest.
        ed.setComponent(player, new zenratia.es.MovementInput(new Vec3d(0, 0, 1), new Quatd(), (byte)0));
        assertTrue(TestServer.waitFor(30, () -> {
            Vec3d hand = rig.getAttachmentPoint("hand.right").getTranslation().clone();
            // Requiring more than 0.05 of movement from rest stops the wait passing on the
            // unchanged pose; the item must then sit at the current hand point.
            return hand.subtract(rest).length() > 0.05 && at(ed, inHand, player, hand);
        }));

        // Removing the AttachedTo releases the item
        ed.removeComponent(onBall, AttachedTo.class);
        // A released item is recognised by its BodyPosition being gone.
        assertTrue(TestServer.waitFor(30, () -> ed.getComponent(onBall, BodyPosition.class) == null));
        // Every entity made here is removed, since later tests run in the same server.
        for( EntityId id : new EntityId[] { ball, onBall, player, inHand } ) {
            ed.removeEntity(id);
        }
    }

    @Test
    public void anAttachmentWithoutShapeIsTakenUpWhenItsParentLoads() throws Exception {
        EntityData ed = TestServer.getEntityData();
        EntityId ball = ed.createEntity();
        EntityId marker = ed.createEntity();
        // The marker gets only AttachedTo, no ShapeInfo, and its parent ball has no components
        // yet.
        ed.setComponent(marker, AttachedTo.create(ball, null, new Vec3d(0, 2, 0), new Quatd(), ed));
        // The game thread has seen the AttachedTo before the parent gets its body
        TestServer.onGame(() -> null);
        Vec3d loc = TestServer.get().getWorldManager().getInfo().getSpawnPoint().add(-4.5, 3, 0.5);
        ed.setComponents(ball, new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                         ShapeInfo.create("ball.sphere", 1, ed), new Mass(5));
        // Once the ball loads, the marker is placed at its offset of (0, 2, 0) from it.
        assertTrue(TestServer.waitFor(60, () -> at(ed, marker, ball, new Vec3d(0, 2, 0))));
        ed.removeEntity(marker);
        ed.removeEntity(ball);
    }
}
