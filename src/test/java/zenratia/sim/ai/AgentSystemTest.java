/*
 * Exercises AgentSystem and AgentActivationSystem on the shared server. The tests check activation
 * near a player, return to passive, animation configs, brain behaviours shown in DebugText, speech
 * through StatusText and the log, signals, encounters, a DoWhile behaviour, and diagnostics.
 * Static setup picks one level base spot and copies System.err into log for the whole class, and
 * at places offsets from that base above the ground. Entities made through make are recorded per
 * test and removed afterwards, together with the AnimationConfig entities that target them.
 */
package zenratia.sim.ai;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.UprightDriver;
import com.simsilica.mworld.ColumnId;

import zenratia.GameConstants;
import zenratia.es.*;
import zenratia.net.server.GameServer;
import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.net.server.TestServer.onGame;

/**
 *  Agents in the running server, made as the program makes them: a player
 *  avatar (as GameSessionHostedService sets it up) and passive agents nearby.
 *  Chat and encounter scripts only log, so the log (System.err) is read too.
 */
public class AgentSystemTest {

    /**
     * One rig shape serves both players, at scale 1, and agents, at scale 0.5.
     */
    static final String RIG = "human/female/human-female.rig";
    static GameServer server;
    static EntityData ed;
    static AgentSystem agents;
    static Vec3d base;
    static PrintStream oldErr;
    /**
     * A StringBuffer is used because the redirected stream appends from server threads while tests
     * search it.
     */
    static final StringBuffer log = new StringBuffer();
    /**
     * An instance field, so under JUnit's default of one instance per test method it holds only
     * the current test's entities.
     */
    final List<EntityId> made = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.get();
        ed = TestServer.getEntityData();
        agents = server.getSystems().get(AgentSystem.class);
        // Out of reach of a player standing at the spawn point, inside its tile, where the
        // ground is level between the dog and the player in front of it
        Vec3d spawn = server.getWorldManager().getInfo().getSpawnPoint();
        // Steps toward the middle of the 1024-wide span holding the spawn point: x of 100 gives +1
        // and x of 900 gives -1, so offsets of 150 to 345 stay inside that span.
        double dir = Math.floorMod((int)spawn.x, 1024) < 512 ? 1 : -1;
        // Up to 40 spots 5 apart are tried; the first where the dog's cell and the player's cell
        // at (0.6, 0.3) share an elevation is kept, and if none match the last one tried stays.
        for( int k = 0; k < 40; k++ ) {
            base = new Vec3d(Math.floor(spawn.x) + dir * (150 + 5 * k) + 0.5, 0, Math.floor(spawn.z) + 0.5);
            if( at(0, 0).y == at(0.6, 0.3).y ) {
                break;
            }
        }
        oldErr = System.err;
        // Both write forms copy to the old stream and the log; the single-byte form casts each
        // byte to a char, and the array form decodes with the default charset.
        System.setErr(new PrintStream(new OutputStream() {
            public void write( int b ) {
                oldErr.write(b);
                log.append((char)b);
            }
            public void write( byte[] b, int off, int len ) {
                oldErr.write(b, off, len);
                log.append(new String(b, off, len));
            }
        }, true));
    }

    @AfterAll
    static void restore() {
        // Puts standard error back once all tests in the class have run.
        System.setErr(oldErr);
    }

    @AfterEach
    void cleanUp() {
        // AnimationConfig lives on separate entities that target the made entity, so those are
        // found by their target field and removed too.
        for( EntityId id : made ) {
            ed.removeEntity(id);
            for( EntityId anim : ed.findEntities(Filters.fieldEquals(AnimationConfig.class, "target", id), AnimationConfig.class) ) {
                ed.removeEntity(anim);
            }
        }
    }

    static Vec3d at( double dx, double dz ) {
        Vec3d v = base.add(dx, 0, dz);
        // Base y is replaced by the elevation of the containing cell plus 2, so bodies are spawned
        // above the ground.
        v.y = server.getWorldManager().getElevation((int)Math.floor(v.x), (int)Math.floor(v.z)) + 2;
        return v;
    }

    EntityId make( EntityComponent... components ) {
        EntityId id = ed.createEntity();
        ed.setComponents(id, components);
        made.add(id);
        return id;
    }

    /**
     * Same components as a session player, but unlike PlayerMovementTest.createPlayer it does not
     * wait for the body to settle.
     */
    EntityId player( double dx, double dz ) {
        return make(new Name("tester"), ObjectTypeInfo.create("PlayerCharacter", ed), new Mass(60),
                    new MovementInput(new Vec3d(), new Quatd(), (byte)0), ShapeInfo.create(RIG, 1.0, ed),
                    new SpawnPosition(GameConstants.PHYSICS_GRID, at(dx, dz), new Quatd()));
    }

    /**
     * Agents start at LEVEL_PASSIVE, and activation near a player raises them.
     */
    EntityId agent( String type, double dx, double dz ) {
        return make(AgentType.create(type, AgentType.LEVEL_PASSIVE, ed), new Mass(20),
                    ShapeInfo.create(RIG, 0.5, ed),
                    new SpawnPosition(GameConstants.PHYSICS_GRID, at(dx, dz), new Quatd()));
    }

    static String debug( EntityId id ) {
        DebugText t = ed.getComponent(id, DebugText.class);
        // Empty rather than null, so matches and startsWith can be called before any DebugText
        // exists.
        return t == null ? "" : t.getText();
    }

    static String status( EntityId id ) {
        StatusText t = ed.getComponent(id, StatusText.class);
        // Null when the agent has no StatusText, which the tests use to tell that an agent never
        // spoke.
        return t == null ? null : t.getText();
    }

    static AnimationConfig animation( EntityId id ) {
        EntityId anim = ed.findEntity(Filters.fieldEquals(AnimationConfig.class, "target", id), AnimationConfig.class);
        return anim == null ? null : ed.getComponent(anim, AnimationConfig.class);
    }

    /**
     * Needs both a log line such as "chat NPC:42 (-1): ** Woof! **" and a StatusText holding the
     * same text in double quotes.
     */
    static boolean said( EntityId id, String text ) {
        return log.indexOf("chat NPC:" + id.getId() + " (-1): " + text) >= 0
            && ("\"" + text + "\"").equals(status(id));
    }

    static void signal( EntityId id, String signal, Object... args ) throws Exception {
        // The driver and brain are fetched on the test thread, but the signal is sent inside
        // onGame.
        Brain brain = agents.getAgentDriver(id).getBrain();
        onGame(() -> { brain.signal(signal, args); return null; });
    }

    /**
     * An agent counts as active once it has an agent driver.
     */
    static boolean waitActive( double seconds, EntityId... ids ) throws Exception {
        // The first test pays for building the world tile under the agents
        return TestServer.waitFor(seconds, () -> Arrays.stream(ids).allMatch(id -> agents.getAgentDriver(id) != null));
    }

    static double movedSq( EntityId id, Vec3d from ) {
        Vec3d d = ed.getComponent(id, BodyPosition.class).getLastLocation().subtract(from);
        // Only x and z are counted, so settling or falling doesn't count as moving; 0.25 squared
        // means more than 0.5 across the ground.
        return d.x * d.x + d.z * d.z;
    }

    @Test
    public void activatesNearPlayerMovesAndTurnsPassive() throws Exception {
        EntityId p = player(0, 0);
        EntityId npc = agent("Basic NPC", 3, 0);
        // Gives the NPC a home 3 along z from where it stands.
        make(LocationRelationship.create(npc, at(3, 3), "home", ed));

        assertTrue(waitActive(60, npc));
        // Activation raises the level from passive to LEVEL_HIGH.
        assertEquals(AgentType.LEVEL_HIGH, ed.getComponent(npc, AgentType.class).getLevel());
        // The animation config comes with the body, which may be made after the driver
        AnimationConfig walking = new AnimationConfig(npc, new LayerConfig(null, "Idle", "Walk", "Jog"));
        assertTrue(TestServer.waitFor(30, () -> walking.equals(animation(npc))), () -> "" + animation(npc));
        // Its brain idles, walks home or wanders, and moves the body
        assertTrue(TestServer.waitFor(30, () -> debug(npc).contains(":Idle:H:0.00 L:0.00")), debug(npc));
        Vec3d start = ed.getComponent(npc, BodyPosition.class).getLastLocation().clone();
        // The NPC must then move more than half a unit across the ground.
        assertTrue(TestServer.waitFor(20, () -> movedSq(npc, start) > 0.25));

        // Retyped while active, it keeps its new type when it turns passive
        ed.setComponent(npc, AgentType.create("Dog", AgentType.LEVEL_HIGH, ed));
        // With the only nearby player gone, the agent should lose its driver and go passive.
        ed.removeEntity(p);
        assertTrue(TestServer.waitFor(30, () -> agents.getAgentDriver(npc) == null
                      && ed.getComponent(npc, AgentType.class).getLevel() == AgentType.LEVEL_PASSIVE));
        assertEquals(AgentType.create("Dog", AgentType.LEVEL_PASSIVE, ed), ed.getComponent(npc, AgentType.class));
        // The game thread puts the body's upright driver back after it drops the agent
        assertTrue(onGame(() -> agents.getBody(npc).getControlDriver() instanceof UprightDriver));
    }

    @Test
    public void eachTypeIdlesWandersFollowsAndSpeaks() throws Exception {
        // The dog looks along +z; the player stands within a unit of it, in its sight but clear of
        // its obstacle probe (which would turn it away); the others stand out of its sight
        EntityId dog = agent("Dog", 0, 0);
        // At (0.6, 0.3) the player shares the dog's ground level, as found in start.
        EntityId p = player(0.6, 0.3);
        EntityId gaefen = agent("Gaefen", 8, 0);
        // The second gaefen and the second bird stand 1.2 from their partners so that pairs of the
        // same type meet.
        EntityId gaefen2 = agent("Gaefen", 9.2, 0);
        EntityId bird = agent("Bird", -8, 0);
        EntityId bird2 = agent("Bird", -9.2, 0);
        EntityId butterfly = agent("Butterfly", -14, 0);
        EntityId npc = agent("Basic NPC", 14, 0);
        // Sixty seconds covers building the world tile under the agents.
        assertTrue(waitActive(60, dog, gaefen, gaefen2, bird, bird2, butterfly, npc));

        AnimationConfig dogs = new AnimationConfig(dog, new LayerConfig(null, "Idle", "Idle2", "Walk", "Run"));
        assertTrue(TestServer.waitFor(30, () -> dogs.equals(animation(dog))), () -> "" + animation(dog));
        // Behavior names of each configuration, in the DebugText format
        String tail = ":(Idle|Idle2|Jog|Eat):H:\\d+\\.\\d\\d L:\\d+\\.\\d\\d";
        // A Basic NPC without a LocationRelationship home reports "No home".
        assertTrue(TestServer.waitFor(30, () -> debug(npc).matches("No home" + tail)), debug(npc));
        assertTrue(TestServer.waitFor(30, () -> debug(butterfly).matches("(Idle|Wander):[\\d.]+" + tail)), debug(butterfly));
        assertTrue(TestServer.waitFor(30, () -> debug(bird).matches("(Fly-Idle|Walk-Idle|Sit still|Land):[\\d.]+" + tail)), debug(bird));
        assertTrue(TestServer.waitFor(30, () -> debug(gaefen).matches("(Idle|Sit still):[\\d.]+" + tail)), debug(gaefen));

        // The dog meets the player it sees, is near enough and barks
        assertTrue(TestServer.waitFor(30, () -> said(dog, "** Woof! **")), debug(dog));
        // Same types greet each other in their personal space
        assertTrue(TestServer.waitFor(30, () -> said(gaefen, "** Coo **") || said(gaefen2, "** Coo **")));
        assertTrue(TestServer.waitFor(30, () -> said(bird, "** Tweet **") || said(bird2, "** Tweet **")));
        // Neither the butterfly nor the NPC has a StatusText, so neither spoke.
        assertNull(status(butterfly));
        assertNull(status(npc));

        // A hungry gaefen eats, which lowers its hunger
        Brain brain = agents.getAgentDriver(gaefen).getBrain();
        // Hunger is set on the game thread through onGame.
        onGame(() -> { brain.setProperty("hunger", 70.0); return null; });
        assertTrue(TestServer.waitFor(30, () -> debug(gaefen).matches("(Idle )?Eating:Eat:H:.*")), debug(gaefen));
        // The pattern needs H between 10.00 and 59.99, below the 70 set above.
        assertTrue(TestServer.waitFor(30, () -> debug(gaefen).matches(".*:H:[1-5]\\d\\.\\d\\d L:.*")), debug(gaefen));
    }

    @Test
    public void signalsChangeWhatAgentsDo() throws Exception {
        EntityId p = player(-3, 0);
        EntityId npc = agent("Basic NPC", 0, 0);
        EntityId dog = agent("Dog", 8, 0);
        assertTrue(waitActive(60, npc, dog));

        // The player id is passed as the signal argument, and it shows up in the Talk debug text.
        signal(npc, "Talking", p);
        assertTrue(TestServer.waitFor(30, () -> debug(npc).startsWith("Talk:" + p + ":Idle:")), debug(npc));
        // The extra argument is the line the NPC says, which is checked through said.
        signal(npc, "Done Talking", p, "Bye now");
        assertTrue(TestServer.waitFor(30, () -> said(npc, "Bye now")));
        assertTrue(TestServer.waitFor(30, () -> !debug(npc).startsWith("Talk:")), debug(npc));

        // Petting makes the dog follow the player, with the Idle2 animation.
        signal(dog, "Pet", p);
        assertTrue(TestServer.waitFor(30, () -> debug(dog).startsWith("Follow:" + p + ":Idle2:")), debug(dog));

        // Reset reloads the home, after which the NPC has more to do than stand
        Vec3d home = at(0, 3);
        // The home is added after activation, so only the Reset signal picks it up.
        EntityId homeId = make(LocationRelationship.create(npc, home, "home", ed));
        // A home has no target, so from the NPC there is no other end
        assertNull(ed.getComponent(homeId, LocationRelationship.class).getAdjacent(npc));
        signal(npc, "Reset");
        Brain brain = agents.getAgentDriver(npc).getBrain();
        // After Reset the brain's initial position is exactly the home location.
        assertEquals(home, onGame(brain::getInitialPosition));
        assertTrue(TestServer.waitFor(30, () -> debug(npc).matches("(Idle|Wander|Go home).*")), debug(npc));
    }

    @Test
    public void encounterRunsWhileItsZoneIsActive() throws Exception {
        EntityId p = player(0, 0);
        EntityId encounter = make(ObjectTypeInfo.create("MobEncounter", ed));
        Vec3d loc = at(0, 0);
        // The trigger ties the encounter to the id of the world column holding loc.
        make(new EncounterTrigger(encounter, ColumnId.fromWorld(loc.x, loc.y, loc.z).getId()));

        assertTrue(TestServer.waitFor(60, () -> log.indexOf("Encounter activated: " + encounter) >= 0));
        // The encounter has not been deactivated while the player is still there.
        assertTrue(log.indexOf("Encounter deactivated: " + encounter) < 0);
        // Removing the player is what deactivates the zone and ends the encounter.
        ed.removeEntity(p);
        assertTrue(TestServer.waitFor(30, () -> log.indexOf("Encounter deactivated: " + encounter) >= 0));
    }

    @Test
    public void stoppingADoWhileStopsWhatItRuns() {
        Behavior inner = new AbstractBehavior() {
            public boolean update( long frameTime, double tpf ) {
                // The inner behaviour never finishes by itself.
                return true;
            }
        };
        boolean[] done = { false };
        // The condition is always false, and onDone sets the flag the test checks.
        Behaviors.DoWhile doWhile = Behaviors.doWhile(inner, b -> false).onDone(b -> done[0] = true);
        doWhile.start(null);
        // Stopping straight after start must run onDone and leave both behaviours not running.
        doWhile.stop();
        assertTrue(done[0]);
        assertFalse(inner.isRunning());
        assertFalse(doWhile.isRunning());
    }

    @Test
    public void systemsReportDiagnostics() throws Exception {
        player(0, 0);
        EntityId npc = agent("Basic NPC", 2, 0);
        assertTrue(waitActive(60, npc));

        // The AgentSystem summary reads "active agents:" followed by a count of 1 or more.
        assertTrue(agents.getDiagnostics().matches("active agents:[1-9]\\d*"), agents.getDiagnostics());
        // The per-agent lines are read on the game thread.
        List<String> lines = onGame(() -> agents.getDiagnostics(npc));
        assertEquals("entityId:" + npc, lines.get(0));
        assertTrue(lines.contains("agentType:" + ed.getComponent(npc, AgentType.class)), lines.toString());
        // The last line must not end in ":null".
        assertFalse(lines.get(lines.size() - 1).endsWith(":null"), lines.toString());
        // Id -5 belongs to no agent, so a single "No agent for:" line comes back.
        EntityId none = new EntityId(-5);
        assertEquals(List.of("No agent for:" + none), agents.getDiagnostics(none));

        // The activation thread counts after it has set the agents active
        AgentActivationSystem activation = server.getSystems().get(AgentActivationSystem.class);
        Pattern counts = Pattern.compile("active players:(\\d+), active zones:(\\d+), active agents:(\\d+)");
        assertTrue(TestServer.waitFor(30, () -> {
            Matcher m = counts.matcher(activation.getDiagnostics());
            // Needs at least 1 player, at least 49 zones and at least 1 agent, and keeps polling
            // until the activation thread has counted them.
            return m.matches() && Integer.parseInt(m.group(1)) >= 1 && Integer.parseInt(m.group(2)) >= 49
                   && Integer.parseInt(m.group(3)) >= 1;
        }), activation::getDiagnostics);
    }
}
