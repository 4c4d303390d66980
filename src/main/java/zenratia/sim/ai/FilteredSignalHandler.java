/*
 * Passes a signal to a delegate handler only when it passes up to three optional filters, checked
 * in order: signal class, type string, then predicate. A null filter is skipped, and the first
 * failing filter returns null, so the delegate is never called for that signal. The shorter
 * constructors chain to the four-argument one, with null for each filter they omit.
 */
package zenratia.sim.ai;

import com.google.common.base.MoreObjects;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Filters all signals that it receives by class, type, or 
 *  predicate with the remaining signals being delegated to 
 *  the real signal handler.  May be used directly or 
 *  as part of a CompositeSignalHandler.
 */
public class FilteredSignalHandler<T> implements SignalHandler<T> {

    static Logger log = LoggerFactory.getLogger(FilteredSignalHandler.class);
 
    private Class<Signal<T>> signalClass;
    private String type;
    private Predicate<Signal<? extends T>> predicate;
    private SignalHandler<T> delegate;
 
    public FilteredSignalHandler( String type, SignalHandler<T> delegate ) {
        this( null, type, null, delegate );
    }

    public FilteredSignalHandler( Class<Signal<T>> signalClass, String type, SignalHandler<T> delegate ) {
        this( signalClass, type, null, delegate );
    }

    public FilteredSignalHandler( Class<Signal<T>> signalClass, 
                                  String type, 
                                  Predicate<Signal<? extends T>> predicate, 
                                  SignalHandler<T> delegate ) {
        this.signalClass = signalClass;
        this.type = type;
        this.predicate = predicate;
        this.delegate = delegate;
    }

    /**
     * CompositeSignalHandler.removeDelegate compares this value by identity to find and remove the
     * wrapper around a given handler.
     */
    public SignalHandler<T> getDelegate() {
        return delegate;
    }

    @Override
    public Reaction generateReaction(Brain brain, Signal<? extends T> signal) {

        // With all three filters null, every signal reaches the delegate. For example, a type of
        // Talk rejects a Pet signal at the equals check, before the predicate runs.
        if( signalClass != null && !signalClass.isInstance(signal) ) {
            return null;
        }
        if( type != null && !type.equals(signal.getType()) ) {
            return null;
        }
        if( predicate != null && !predicate.test(signal) ) {
            return null;
        }

        return delegate.generateReaction(brain, signal);
    } 

    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("signalClass", signalClass)
                .add("type", type)
                .add("predicate", predicate)
                .add("delegate", delegate)
                .toString();
    }
}
