/*
 * Keeps signals in first-in first-out order and refuses any signal equal to one already waiting. A
 * HashSet mirrors the list's contents, so duplicates are found by equals and hashCode without
 * scanning the list.
 */
package zenratia.sim.ai;

import com.google.common.base.MoreObjects;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A queue of signals that filters out redundancies.  Redundancies
 *  are identified by using the equals() method.
 */
public class SignalQueue 
{
    static Logger log = LoggerFactory.getLogger( SignalQueue.class );

    private Set<Signal<?>> unique = new HashSet<Signal<?>>();
    private LinkedList<Signal<?>> queue = new LinkedList<Signal<?>>();
    
    public SignalQueue() {
    }

    public boolean add( Signal<?> s ) {
        // Set.add returns false when an equal signal is already queued, so the duplicate is
        // dropped and the caller sees false.
        if( unique.add(s) ) {
            queue.add(s);
            return true;
        }
        return false;
    }
    
    public Signal<?> poll() {
        if( queue.isEmpty() )
            return null;
        Signal<?> result = queue.removeFirst();
        // Removing the polled signal from the set lets an equal signal be queued again later.
        unique.remove(result);
        return result;
    }
    
    public boolean isEmpty() {
        return queue.isEmpty();
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper( getClass().getSimpleName() )
                        .add("size", queue.size())
                        .toString();           
    }   
}
