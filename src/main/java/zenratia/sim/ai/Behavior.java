package zenratia.sim.ai;

/**
 *  A brain handles input signals and produces driver actions.
 *  A behavior is some set of actions or plan of action that can
 *  be started and stopped.  Behaviors usually update each frame
 *  to do something like track some entity's location.  
 *
 */
public interface Behavior extends SignalHandler {
 
    public void start( Brain brain );
    
    public boolean isRunning();
    
    /**
     * Returns false once the behavior is finished. Brain then falls back to its default behavior.
     */
    public boolean update( long time, double tpf );
    
    public void stop();
}
