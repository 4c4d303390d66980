/*
 * Carries a start and end mix, along with the start and end sim times over which a mix moves
 * between them. It is an entity component but not a persistent one. create reads the current time
 * from SimTime and asks SimTime for the time the given duration ahead, so both stamps share
 * SimTime's units.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.sim.SimTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Used to animate a morph mix value between two values
 *  over a period of time.
 */
public class MorphAnimation implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(MorphAnimation.class);
 
    private long startTime;
    private long endTime;
    private double startMix;
    private double endMix;

    /**
     * Protected empty constructor for reflective creation; all times and mixes start at 0.
     */
    protected MorphAnimation() {
    }

    public MorphAnimation( double startMix, double endMix, long startTime, long endTime ) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startMix = startMix;
        this.endMix = endMix;
    }

    public static MorphAnimation create( double startMix, double endMix, SimTime simTime, double duration ) {
        long start = simTime.getTime();
        long end = simTime.getFutureTime(duration);
        return new MorphAnimation(startMix, endMix, start, end);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getStartMix() {
        return startMix;
    }

    public double getEndMix() {
        return endMix;
    }

    @Override
    public String toString() {
        // Only the times are printed; the mix values are left out.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("startTime", startTime)
                .add("endTime", endTime)
                .toString();
    }
}
