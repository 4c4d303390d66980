package zenratia.sim.ai;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages a list of signal handlers that will be scanned
 *  in order.  The first one to return a reaction will be 
 *  the reaction that is chosen.
 *
 */
public class CompositeSignalHandler<T> implements SignalHandler<T> {

    static Logger log = LoggerFactory.getLogger(CompositeSignalHandler.class);
 
    /**
     * List order is the scan order. The earliest delegate to return non-null wins, so later
     * delegates never see that signal.
     */
    private List<SignalHandler<T>> delegates = new ArrayList<>();

    public CompositeSignalHandler() {
    }

    public void addDelegate( SignalHandler<T> handler ) {
        delegates.add(handler);
    }

    public void addDelegate( String type, SignalHandler<T> handler ) {
        delegates.add(new FilteredSignalHandler(type, handler));
    }

    public void addDelegate( Class<Signal<T>> c, String type, SignalHandler<T> handler ) {
        delegates.add(new FilteredSignalHandler(c, type, handler));
    }

    /**
     * Removes at most one entry. A direct match by equals is tried first; otherwise the first
     * filter wrapping this exact handler instance is removed.
     */
    public void removeDelegate( SignalHandler<T> handler ) {

        // If it matches any that are directly registered then
        // remove that
        if( delegates.remove(handler) ) {
            return;
        }

        // Else search through any that are filtered
        for( int i = 0; i < delegates.size(); i++ ) {
            SignalHandler<T> check = delegates.get(i);
            if( check instanceof FilteredSignalHandler ) {
               if( ((FilteredSignalHandler)check).getDelegate() == handler ) {
                   // Remove and be done
                   delegates.remove(i);
                   return;
               }
            }
        }
    }

    /**
     * Returns the live list, so changes made through it alter the scan.
     */
    public List<SignalHandler<T>> getDelegates() {
        return delegates;
    }

    /**
     * Returns null when no delegate reacts, which lets an enclosing handler fall through.
     */
    public Reaction generateReaction(Brain brain, Signal<? extends T> signal) {

        for( SignalHandler<T> d : delegates ) {
            Reaction r = d.generateReaction(brain, signal);
            if( r != null ) {
                return r;
            }
        }
 
        return null;
    }

    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("delegates", delegates)
                .toString();
    }
}
