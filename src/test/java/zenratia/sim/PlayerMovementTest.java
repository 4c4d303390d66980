package zenratia.sim;

import org.junit.jupiter.api.Test;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.CharacterRig;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.RigidBody;

import zenratia.GameConstants;
import zenratia.es.MovementInput;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.server.GameServer;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class PlayerMovementTest {

    public static EntityId createPlayer( double dx ) throws Exception {
        return createPlayer(dx, new Quatd());
    }

    /**
     *  A player made as GameSessionHostedService makes one, standing at the world's
     *  spawn point (offset by dx along x so that tests don't share a spot) with its
     *  movement input facing the given way, and waits until it stands still on the
     *  ground with its driver.
     */
    public static EntityId createPlayer( double dx, Quatd facing ) throws Exception {
        GameServer server = TestServer.get();
        EntityData ed = server.getWorldManager().getEntityData();
        // The +0.5 centres the player on a block, and the +2 drops it onto the ground from above.
        Vec3d loc = server.getWorldManager().getInfo().getSpawnPoint().add(dx + 0.5, 2, 0.5);
        EntityId player = ed.createEntity();
        ed.setComponents(player, new Name("tester"), ObjectTypeInfo.create("PlayerCharacter", ed),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                         new Mass(60), new MovementInput(new Vec3d(), facing, (byte)0),
                         ShapeInfo.create("human/female/human-female.rig", 1.0, ed));
        MovementSystem movement = server.getSystems().get(MovementSystem.class);
        // The y from the previous poll. It starts as NaN, so the first poll can never count as
        // still, because any comparison with NaN is false.
        double[] last = { Double.NaN };
        assertTrue(TestServer.waitFor(60, () -> {
            Vec3d pos = position(ed, player);
            RigidBody body = movement.getBody(player);
            // Still means the body has its driver, its vertical speed is under 1e-3, and y moved
            // less than 1e-6 since the last poll.
            boolean still = pos != null && body != null && body.getControlDriver() != null
                         && Math.abs(body.getLinearVelocity().y) < 1e-3 && Math.abs(pos.y - last[0]) < 1e-6;
            last[0] = pos == null ? Double.NaN : pos.y;
            return still;
        }));
        return player;
    }

    /**
     * Null until the body has a BodyPosition.
     */
    public static Vec3d position( EntityData ed, EntityId id ) {
        BodyPosition pos = ed.getComponent(id, BodyPosition.class);
        return pos == null ? null : pos.getLastLocation();
    }

    @Test
    public void playerWalksJumpsSwingsAndKeepsItsSpawnPosition() throws Exception {
        EntityData ed = TestServer.getEntityData();
        MovementSystem movement = TestServer.get().getSystems().get(MovementSystem.class);
        // The body takes the facing of the first input, a quarter turn to +x
        EntityId player = createPlayer(0, new Quatd().fromAngles(0, Math.PI / 2, 0));
        assertTrue(TestServer.waitFor(10, () -> ed.getComponent(player, BodyPosition.class).getLastOrientation()
                                                  .mult(Vec3d.UNIT_Z).subtract(new Vec3d(1, 0, 0)).length() < 1e-6));
        Vec3d start = position(ed, player);

        // Walks forward (+z for an unrotated facing) at about walking speed
        ed.setComponent(player, new MovementInput(new Vec3d(0, 0, 1), new Quatd(), (byte)0));
        assertTrue(TestServer.waitFor(30, () -> position(ed, player).z - start.z > 2));
        ed.setComponent(player, new MovementInput(new Vec3d(), new Quatd(), (byte)0));
        // Stopped means no vertical motion and z velocity no longer forward.
        assertTrue(TestServer.waitFor(30, () -> Math.abs(movement.getBody(player).getLinearVelocity().y) < 0.01
                                               && movement.getBody(player).getLinearVelocity().z < 0.01));

        // Runs (an axis above 1) faster than the walking speed of 3.5, then stops again
        double[] fastest = { 0 };
        ed.setComponent(player, new MovementInput(new Vec3d(0, 0, 1.05), new Quatd(), (byte)0));
        assertTrue(TestServer.waitFor(30, () -> {
            fastest[0] = Math.max(fastest[0], movement.getBody(player).getLinearVelocity().z);
            return fastest[0] > 3.5;
        }), () -> "fastest:" + fastest[0]);
        ed.setComponent(player, new MovementInput(new Vec3d(), new Quatd(), (byte)0));
        assertTrue(TestServer.waitFor(30, () -> Math.abs(movement.getBody(player).getLinearVelocity().y) < 0.01
                                               && movement.getBody(player).getLinearVelocity().z < 0.01));

        // Jumps up from the ground and comes back down
        double ground = position(ed, player).y;
        ed.setComponent(player, new MovementInput(new Vec3d(), new Quatd(), MovementInput.FLAG_JUMP));
        assertTrue(TestServer.waitFor(30, () -> position(ed, player).y > ground + 1));
        ed.setComponent(player, new MovementInput(new Vec3d(), new Quatd(), (byte)0));
        assertTrue(TestServer.waitFor(30, () -> Math.abs(position(ed, player).y - ground) < 0.01));

        // The respawn point follows the body (written every 5 seconds)
        assertTrue(TestServer.waitFor(7, () -> ed.getComponent(player, SpawnPosition.class)
                                                 .getLocation().subtract(position(ed, player)).length() < 0.01));

        // A swing moves the rig's right hand out along the swing
        PlayerDriver driver = (PlayerDriver)movement.getBody(player).getControlDriver();
        // Activities are started on the game thread.
        TestServer.get().getSystems().enqueue(() -> { driver.startActivity("Swing Left"); return null; });
        CharacterRig rig = (CharacterRig)movement.getBody(player).shape;
        // The hand's z is in the rig's own frame, and here it must reach past 0.4.
        assertTrue(TestServer.waitFor(30, () -> rig.getAttachmentPoint("hand.right").getTranslation().z > 0.4));
        ed.removeEntity(player);
    }
}
