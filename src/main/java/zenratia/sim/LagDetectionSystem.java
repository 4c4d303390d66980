/*
 * Installs a SystemTiming on the system manager and, on each update, measures the wall-clock
 * nanoseconds since the previous update against a 60 Hz frame budget. A gap above twice the budget
 * logs a warning with the measured milliseconds and the sim tpf. A gap above three times the
 * budget also logs the timing info that the shared SystemTiming gathered for every other system.
 */
package zenratia.sim;

import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.GameSystem;
import com.simsilica.sim.SimTime;
import com.simsilica.sim.SystemTiming;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A system that uses the SystemTiming logic to dump info
 *  about lagged timing.  It tries to also notice actual
 *  lag and dump that too.
 *
 */
public class LagDetectionSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(LagDetectionSystem.class);

    private final SystemTiming timing = new SystemTiming();
    private long lastTime = 0;
    /**
     * Nanoseconds per frame at 60 frames per second: 1000000000 / 60 = 16666666 in integer
     * division.
     */
    private long expectedFrameTime = 1000000000L / 60;
    private long expectedMultiplier = 2L;
    private long dumpMultiplier = 3L;

    public LagDetectionSystem() {
        // The threshold is in milliseconds: 3 * 16666666 / 1000000 = 49 after integer division,
        // matching the dump limit used in update().
        timing.setTimingCheckThreshold(dumpMultiplier * expectedFrameTime / 1000000L);
    }

   @Override
    protected void initialize() {
        // Registering the timing with the manager is what gives getAllTimingInfo() in update()
        // data about the other systems.
        getManager().setSystemTiming(timing);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
    }

    @Override
    public void update(SimTime time) {
        long t = System.nanoTime();
        // lastTime is 0 only before the first update, so that call just records the time.
        if( lastTime != 0 ) {
            long delta = t - lastTime;
            // Warns above 33333332 ns, about 33.3 ms.
            if( delta > expectedFrameTime * expectedMultiplier ) {
                log.warn(String.format("Detected frame lag, calculated: %.03f ms, sim tpf: %.03f s", delta / 1000000.0, time.getTpf()));
            }
            // Dumps above 49999998 ns, about 50 ms; a frame this slow has already logged the
            // warning above.
            if( delta > expectedFrameTime * dumpMultiplier ) {
                StringBuilder sb = new StringBuilder();
                for( Map.Entry<GameSystem, SystemTiming.TimingInfo> e : timing.getAllTimingInfo().entrySet() ) {
                    if( e.getKey() == LagDetectionSystem.this )
                        continue; // don't report ourselves
                    if( sb.length() > 0 )
                        sb.append(", ");
                    sb.append(e.getValue() + ":" + e.getKey());
                }
                log.warn("System timings:" + sb);
            }
        }
        // Set on every call, so each delta spans one full update interval, including time spent in
        // other systems.
        lastTime = t;
    }

    @Override
    public void stop() {
    }       
}
