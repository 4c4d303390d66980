/*
 * Maps values to absolute expiry times and drops expired ones in periodic sweeps. add and
 * updateIfExists set an entry's expiry, and update counts down step time, sweeping only after
 * expireInterval has passed. Until a sweep runs, contains still reports entries whose expiry has
 * passed.
 */
package zenratia.sim.ai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Remembers values until they expire.  Values passed in MUST
 *  have a sensible implementation of equals() and hashCode().
 *
 */
public class ShortTermMemory<T> {

    static Logger log = LoggerFactory.getLogger(ShortTermMemory.class);

    private double expireInterval;
    private Map<T,Memory> memories = new HashMap<>();
    private double expireTimeout;

    public ShortTermMemory( double expireInterval ) {
        this.expireInterval = expireInterval;
        // The first sweep comes at a random point within the first interval; later sweeps come
        // every expireInterval.
        expireTimeout = Math.random() * expireInterval;
    }

    /**
     * Returns true only for a new value; an existing entry has its expiry replaced, even by an
     * earlier time.
     */
    public boolean add( T value, double expires ) {
        Memory mem = memories.get(value);
        if( mem != null ) {
            mem.update(expires);
            return false;
        }
        log.info("new memory:" + value);
        mem = new Memory(value, expires);
        memories.put(value, mem);
        return true;
    }

    /**
     *  Returns true if the entry exists and was updated,
     *  false otherwise.
     */
    public boolean updateIfExists( T value, double expires ) {
        Memory mem = memories.get(value);
        if( mem == null ) {
            return false;
        }
        log.info("refresh memory:" + value);
        mem.update(expires);
        return true;
    }

    public boolean contains( Object value ) {
        return memories.containsKey(value);
    }

    /**
     * time is the clock that expiries are compared against, and an entry goes only if its expiry
     * is strictly below it: with expiry 10.0, a sweep at time 10.0 keeps it and one at 11.0
     * removes it.
     */
    public void update( double time, double step ) {
        expireTimeout -= step;
        if( expireTimeout > 0 ) {
            return;
        }
        expireTimeout = expireInterval;
        if( memories.isEmpty() ) {
            return;
        }
        // Removing through the iterator allows deletion while walking the map.
        for( Iterator<ShortTermMemory<T>.Memory> it = memories.values().iterator(); it.hasNext(); ) {
            Memory mem = it.next();
            if( mem.expires < time ) {
                it.remove();
                log.info("expired memory:" + mem.value);
            }
        }
    }

    private class Memory {
        private double expires;
        private T value;

        public Memory( T value, double expires ) {
            this.value = value;
            this.expires = expires;
        }

        public void update( double expires ) {
            this.expires = expires;
        }
    }
}
