package zenratia.sim.ai;

/**
 * Implementations emit a brain's signals once per frame, given the frame time and tpf.
 */
public interface SignalGenerator {

    public void generateSignals( Brain brain, long frameTime, double tpf );

}
