// Stand-in for the game systems library: written from this project's calls.
package com.simsilica.sim;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 *  Calls each task with the sim time on every update. A task that
 *  returns anything but true is removed.
 */
public class RecurringTaskSystem extends AbstractGameSystem {

    private final List<Function<SimTime, Boolean>> tasks = new CopyOnWriteArrayList<>();

    public RecurringTaskSystem() {
    }

    public void addRecurringTask( Function<SimTime, Boolean> task ) {
        tasks.add(task);
    }

    public void removeRecurringTask( Function<SimTime, Boolean> task ) {
        tasks.remove(task);
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void update( SimTime time ) {
        for( Function<SimTime, Boolean> task : tasks ) {
            if( !Boolean.TRUE.equals(task.apply(time)) ) {
                tasks.remove(task);
            }
        }
    }
}
