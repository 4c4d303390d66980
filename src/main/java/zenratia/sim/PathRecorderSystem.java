package zenratia.sim;

import com.google.common.base.MoreObjects;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Records the path of an entity frame by frame and plays it back.  While
 *  recording, each update stores the entity's position (its BodyPosition, or
 *  its SpawnPosition when it has no body).  Playing puts the entity back at
 *  each recorded position at the same pace it was recorded: a loaded physics
 *  body is teleported, anything else gets a new SpawnPosition.
 *
 *  The methods are meant for the game thread (commands run there).
 */
public class PathRecorderSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(PathRecorderSystem.class);

    private EntityData ed;
    private PhysicsSpace<EntityId, MBlockShape> space;
    /**
     * A plain HashMap, so calls must stay on the game thread.
     */
    private Map<EntityId, Path> paths = new HashMap<>();
    /**
     * The time of the current update, set before any path records or plays.
     */
    private long time;

    public PathRecorderSystem() {
    }

    /**
     * Starts a new recording for the entity, dropping any earlier one.
     */
    public void record( EntityId entity ) {
        log.info("record(" + entity + ")");
        // Replacing the path drops the old frames, even during playback.
        Path path = new Path(entity);
        path.recording = true;
        paths.put(entity, path);
    }

    /**
     * Plays the entity's recording from its start.
     */
    public void play( EntityId entity ) {
        Path path = paths.get(entity);
        // Playing needs at least one frame.
        if( path == null || path.frames.isEmpty() ) {
            throw new IllegalStateException("Nothing recorded for:" + entity);
        }
        log.info("play(" + entity + ") frames:" + path.frames.size());
        path.recording = false;
        path.playing = true;
        // -1 means the start is not fixed yet; playFrame sets it on the next update.
        path.playStart = -1;
        path.playIndex = 0;
    }

    /**
     * Stops recording or playing and returns the recorded duration in nanoseconds, 0 when nothing
     * was recorded.
     */
    public long stop( EntityId entity ) {
        Path path = paths.get(entity);
        if( path == null ) {
            return 0;
        }
        path.recording = false;
        path.playing = false;
        log.info("stop(" + entity + ") " + path);
        // Frames are kept after stopping, so play can repeat them.
        return path.getDuration();
    }

    @Override
    protected void initialize() {
        // EntityData is required. Physics is optional; without it, every played frame becomes a
        // SpawnPosition.
        this.ed = getSystem(EntityData.class, true);
        MPhysSystem<MBlockShape> physics = getSystem(MPhysSystem.class);
        this.space = physics == null ? null : physics.getPhysicsSpace();
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void update( SimTime simTime ) {
        this.time = simTime.getTime();
        for( Path path : paths.values() ) {
            if( path.recording ) {
                path.recordFrame();
            } else if( path.playing ) {
                path.playFrame();
            }
        }
    }

    private static class Frame {
        long time;
        Vec3d location;
        Quatd orientation;

        Frame( long time, Vec3d location, Quatd orientation ) {
            this.time = time;
            this.location = location;
            this.orientation = orientation;
        }
    }

    private class Path {
        private EntityId entity;
        private List<Frame> frames = new ArrayList<>();
        private boolean recording;
        private boolean playing;
        private long playStart;
        private int playIndex;

        Path( EntityId entity ) {
            this.entity = entity;
        }

        /**
         * Time from the first to the last frame, so a single frame gives 0.
         */
        long getDuration() {
            if( frames.isEmpty() ) {
                return 0;
            }
            return frames.get(frames.size() - 1).time - frames.get(0).time;
        }

        void recordFrame() {
            BodyPosition pos = ed.getComponent(entity, BodyPosition.class);
            // The location is cloned and the orientation copied, so later body moves don't change
            // the stored frame.
            if( pos != null && pos.getLastLocation() != null ) {
                frames.add(new Frame(time, pos.getLastLocation().clone(), new Quatd().set(pos.getLastOrientation())));
                return;
            }
            SpawnPosition spawn = ed.getComponent(entity, SpawnPosition.class);
            // With neither component, this update records nothing.
            if( spawn != null ) {
                frames.add(new Frame(time, spawn.getLocation(), spawn.getOrientation()));
            }
        }

        void playFrame() {
            // Playing starts at the first update after play()
            if( playStart < 0 ) {
                playStart = time;
            }
            // The last frame not later than the time played so far
            long elapsed = time - playStart;
            long first = frames.get(0).time;
            // The search resumes at the last played index, so playback only moves forward. Frames
            // passed between updates are skipped.
            int index = playIndex;
            while( index + 1 < frames.size() && frames.get(index + 1).time - first <= elapsed ) {
                index++;
            }
            Frame frame = frames.get(index);
            // A body loaded in the physics space is teleported; otherwise a new SpawnPosition
            // places the entity.
            if( space != null && space.getBinIndex().getRigidBody(entity) != null ) {
                space.teleport(entity, frame.location, frame.orientation);
            } else {
                ed.setComponent(entity, new SpawnPosition(GameConstants.PHYSICS_GRID, frame.location, frame.orientation));
            }
            playIndex = index;
            // The last frame is placed, then playback ends. A one-frame recording plays in a
            // single update.
            if( index == frames.size() - 1 ) {
                log.info("Finished playing:" + entity);
                playing = false;
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("entity", entity)
                    .add("frames", frames.size())
                    .add("recording", recording)
                    .add("playing", playing)
                    .toString();
        }
    }
}
