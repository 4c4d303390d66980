// Stand-in for the game systems library: written from this project's calls.
package com.simsilica.sim;

/**
 *  Base game system: keeps the manager it was initialized with and
 *  looks up other systems and registered objects through it.
 */
public abstract class AbstractGameSystem implements GameSystem {

    private GameSystemManager manager;

    @Override
    public final void initialize( GameSystemManager manager ) {
        this.manager = manager;
        initialize();
    }

    @Override
    public final void terminate( GameSystemManager manager ) {
        terminate();
    }

    protected abstract void initialize();

    protected abstract void terminate();

    @Override
    public void start() {
    }

    @Override
    public void update( SimTime time ) {
    }

    @Override
    public void stop() {
    }

    protected GameSystemManager getManager() {
        return manager;
    }

    /**
     *  Returns the object registered under the type, or null.
     */
    protected <T> T getSystem( Class<T> type ) {
        return manager.get(type);
    }

    /**
     *  Throws if failOnMiss is true and nothing is registered under the type.
     */
    protected <T> T getSystem( Class<T> type, boolean failOnMiss ) {
        return manager.get(type, failOnMiss);
    }
}
