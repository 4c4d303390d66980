/*
 * Wraps another Behavior and forwards to it. Starting or stopping this wrapper starts or stops the
 * delegate, and reactions and updates pass through only while isActive, returning null or false
 * otherwise. By default isActive is the delegate's running state. isRunning reports the delegate,
 * while the start and stop guards inherited from AbstractBehavior track the wrapper's own flag.
 */
package zenratia.sim.ai;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDecoratingBehavior extends AbstractBehavior {
    
    static Logger log = LoggerFactory.getLogger(AbstractDecoratingBehavior.class);
    
    private Behavior delegate;

    protected AbstractDecoratingBehavior( Behavior delegate ) {
        this.delegate = delegate;
    }
    
    protected Behavior getDelegate() {
        return delegate;
    }

    protected boolean isActive() {
        return isRunning();
    }
    
    @Override    
    public Reaction generateReaction( Brain brain, Signal signal ) {
        if( isActive() ) {
            return delegate.generateReaction( brain, signal );
        }
        return null;
    }
    
    @Override
    protected void onStart( Brain brain ) {
        delegate.start( brain );
    }

    @Override
    public boolean isRunning() {
        return delegate.isRunning();
    }

    @Override
    public boolean update( long frameTime, double tpf ) {
        if( isActive() ) {
            return delegate.update( frameTime, tpf );
        }
        return false;
    }
    
    @Override
    protected void onStop() {
        delegate.stop();
    }
    
    @Override 
    public String toString() {
        return getClass().getSimpleName() + "[delegate:" + delegate + "]";
    }
}
