// Stand-in for the game systems library: written from this project's calls.
package com.simsilica.sim;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the game systems and any other shared objects under a class
 *  key. The thread that calls update() is the game thread: it updates
 *  the started systems in registration order and then runs the
 *  callables that were enqueued since the last update.
 */
public class GameSystemManager {

    static Logger log = LoggerFactory.getLogger(GameSystemManager.class);

    private final Map<Class<?>, Object> index = new ConcurrentHashMap<>();
    private final List<GameSystem> systems = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<FutureTask<?>> pending = new ConcurrentLinkedQueue<>();

    // Nanosecond clock anchored to the epoch at construction
    private final long baseNanos = System.nanoTime();
    private final long baseEpochNanos = System.currentTimeMillis() * 1000000L;
    private final SimTime stepTime = new SimTime(now());

    private volatile SystemTiming timing;
    private volatile boolean initialized;
    private volatile boolean started;

    public GameSystemManager() {
    }

    /**
     *  Registers the object under the type. A GameSystem is also added
     *  to the systems that get updated; if the manager is already
     *  initialized or started, the system is brought up to that state.
     */
    public <T> T register( Class<T> type, T object ) {
        index.put(type, object);
        if( object instanceof GameSystem && !systems.contains(object) ) {
            GameSystem system = (GameSystem)object;
            systems.add(system);
            if( initialized ) {
                system.initialize(this);
            }
            if( started ) {
                system.start();
            }
        }
        return object;
    }

    /**
     *  Registers the system under its own class.
     */
    @SuppressWarnings("unchecked")
    public <T extends GameSystem> T addSystem( T system ) {
        return register((Class<T>)system.getClass(), system);
    }

    /**
     *  Returns the object registered under the type, or null.
     */
    public <T> T get( Class<T> type ) {
        return type.cast(index.get(type));
    }

    public <T> T get( Class<T> type, boolean failOnMiss ) {
        T result = get(type);
        if( result == null && failOnMiss ) {
            throw new IllegalArgumentException("No system registered for type:" + type.getName());
        }
        return result;
    }

    /**
     *  The clock that is passed to the systems, advanced in place on
     *  each update.
     */
    public SimTime getStepTime() {
        return stepTime;
    }

    /**
     *  Times each system update from now on.
     */
    public void setSystemTiming( SystemTiming timing ) {
        this.timing = timing;
    }

    public void initialize() {
        log.info("initialize()");
        initialized = true;
        for( GameSystem system : systems ) {
            system.initialize(this);
        }
    }

    public void start() {
        log.info("start()");
        started = true;
        for( GameSystem system : systems ) {
            system.start();
        }
    }

    /**
     *  Advances the clock, updates every system and runs the enqueued
     *  callables.
     */
    public void update() {
        stepTime.update(now());
        SystemTiming t = timing;
        for( GameSystem system : systems ) {
            if( t == null ) {
                system.update(stepTime);
            } else {
                long start = System.nanoTime();
                system.update(stepTime);
                t.record(system, System.nanoTime() - start);
            }
        }
        FutureTask<?> task;
        while( (task = pending.poll()) != null ) {
            task.run();
            try {
                task.get();
            } catch( ExecutionException e ) {
                log.error("Error running enqueued task", e.getCause());
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void stop() {
        if( !started ) {
            return;
        }
        log.info("stop()");
        started = false;
        for( GameSystem system : Lists.reverse(systems) ) {
            system.stop();
        }
    }

    public void terminate() {
        if( started ) {
            stop();
        }
        if( !initialized ) {
            return;
        }
        log.info("terminate()");
        initialized = false;
        for( GameSystem system : Lists.reverse(systems) ) {
            system.terminate(this);
        }
    }

    /**
     *  Runs the callable on the game thread during the next update.
     *  An exception it throws is logged and kept in the future.
     */
    public <T> Future<T> enqueue( Callable<T> callable ) {
        FutureTask<T> task = new FutureTask<>(callable);
        pending.add(task);
        return task;
    }

    private long now() {
        return baseEpochNanos + (System.nanoTime() - baseNanos);
    }
}
