// Stand-in for the game systems library: written from this project's calls.
package com.simsilica.sim;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Collects how long each system's last update took. An update that
 *  takes longer than the check threshold is logged as it happens.
 */
public class SystemTiming {

    static Logger log = LoggerFactory.getLogger(SystemTiming.class);

    private final Map<GameSystem, TimingInfo> timings = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile long thresholdNanos;

    public SystemTiming() {
    }

    /**
     *  Sets the threshold in milliseconds; 0 turns the check off.
     */
    public void setTimingCheckThreshold( long millis ) {
        this.thresholdNanos = millis * 1000000L;
    }

    /**
     *  Returns a copy of the timing of every system, in update order.
     */
    public Map<GameSystem, TimingInfo> getAllTimingInfo() {
        synchronized( timings ) {
            return new LinkedHashMap<>(timings);
        }
    }

    void record( GameSystem system, long nanos ) {
        TimingInfo info = timings.computeIfAbsent(system, k -> new TimingInfo());
        info.add(nanos);
        if( thresholdNanos > 0 && nanos > thresholdNanos ) {
            log.warn(String.format("Update took %.03f ms for:%s", nanos / 1000000.0, system));
        }
    }

    public static class TimingInfo {
        private volatile long lastNanos;
        private volatile long maxNanos;

        void add( long nanos ) {
            lastNanos = nanos;
            maxNanos = Math.max(maxNanos, nanos);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("lastMs", String.format("%.03f", lastNanos / 1000000.0))
                    .add("maxMs", String.format("%.03f", maxNanos / 1000000.0))
                    .toString();
        }
    }
}
