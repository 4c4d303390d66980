package zenratia.sim.ai;

/**
 *  A reasonable base behavior implementation for use with a brain.
 */
public abstract class AbstractBehavior implements Behavior {
    
    private Brain brain;
    private boolean running;

    protected AbstractBehavior() {
    }
    
    protected Brain getBrain() {
        return brain;
    }
    
    @Override
    public Reaction generateReaction( Brain brain, Signal signal ) {
        return null;
    }

    /**
     * Repeated starts are ignored while running. The brain is stored before onStart, so subclasses
     * can use getBrain there.
     */
    @Override
    public final void start( Brain brain ) {
        if( running ) {
            return;
        }
        running = true;
        this.brain = brain;
        onStart( brain );
    }

    protected void onStart( Brain brain ) {
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public abstract boolean update( long frameTime, double tpf );

    /**
     * Does nothing when not running. The brain reference is cleared only after onStop, so onStop
     * can still reach it.
     */
    @Override
    public final void stop() {
        if( !running ) {
            return;
        }
        this.running = false;
        onStop();

        // Clear out the brain reference so that we aren't
        // holding on to it
        this.brain = null;
    }
    
    protected void onStop() {
    }
}
