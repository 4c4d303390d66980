// Stand-in for the game systems library: written from this project's calls.
package com.simsilica.sim;

import com.google.common.base.MoreObjects;

/**
 *  The simulation clock of a GameSystemManager. Times are longs in
 *  nanoseconds since the epoch, so that times kept in persistent
 *  components stay meaningful after a restart. The manager advances
 *  this object in place once per update.
 */
public class SimTime {

    private static final double NANOS_PER_SECOND = 1000000000.0;

    private long frame;
    private long time;
    private double tpf;

    SimTime( long time ) {
        this.time = time;
    }

    void update( long newTime ) {
        tpf = (newTime - time) / NANOS_PER_SECOND;
        time = newTime;
        frame++;
    }

    /**
     *  The time of the current frame.
     */
    public long getTime() {
        return time;
    }

    /**
     *  Seconds between the previous frame and this one.
     */
    public double getTpf() {
        return tpf;
    }

    /**
     *  Converts seconds to time units.
     */
    public long toSimTime( double seconds ) {
        return Math.round(seconds * NANOS_PER_SECOND);
    }

    /**
     *  The time that lies the given seconds after the current frame.
     */
    public long getFutureTime( double seconds ) {
        return time + toSimTime(seconds);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("frame", frame)
                .add("time", time)
                .add("tpf", tpf)
                .toString();
    }
}
