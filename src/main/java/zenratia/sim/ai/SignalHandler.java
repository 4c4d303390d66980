package zenratia.sim.ai;

/**
 *  A basic signal handler.
 */
public interface SignalHandler<T> 
{
    /**
     * Builds the reaction this handler gives to one signal for the given brain.
     */
    public Reaction generateReaction( Brain brain, Signal<? extends T> s );
}
