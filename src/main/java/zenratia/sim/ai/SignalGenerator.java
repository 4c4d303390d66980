package zenratia.sim.ai;

/**
 * Implementations emit a brain's signals once per frame, given the frame count and tpf.
 */
public interface SignalGenerator {

    public void generateSignals( Brain brain, long frameCount, double tpf );

}
