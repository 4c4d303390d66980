/*
 * Factory methods for behaviors. Constant sets the agent's default action and steering once and
 * never finishes by itself. The other three wrap a delegate: Fly holds the flying flag on while
 * the delegate runs, and Limited ends it after a span of summed step time. DoWhile keeps it active
 * only while a brain predicate holds and reports how it ended through optional callbacks.
 */
package zenratia.sim.ai;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Generates behavior objects according to different 
 *  templates.
 *
 */
public class Behaviors {

    static Logger log = LoggerFactory.getLogger( Behaviors.class );
 
    public static Behavior constant( String defaultAction, SteeringPrimitive steering ) {
        return new Constant( defaultAction, steering );
    }
    
    /**
     * timeout is compared with the sum of step values passed to update since the last start.
     */
    public static Behavior limited( Behavior delegate, double timeout ) {
        return new Limited( delegate, timeout );
    }
        
    /**
     * Returns the concrete DoWhile type, unlike the other factories, so onDone and onInterrupted
     * can be chained on the result.
     */
    public static DoWhile doWhile( Behavior delegate, Predicate<Brain> condition ) {
        return new DoWhile( delegate, condition );
    }
    
    public static Behavior fly( Behavior delegate ) {
        return new Fly( delegate );
    }

    private static class Fly extends AbstractDecoratingBehavior {
        
        private AgentDriver driver;
 
        public Fly( Behavior delegate ) {
            super( delegate );
        }
 
        @Override
        protected void onStart( Brain brain ) {
            this.driver = brain.getAgent();
            // Flying is turned on before the delegate starts and off in onStop only after the
            // delegate has stopped, so the delegate sees flying for its whole run.
            driver.setFlying(true);
            super.onStart(brain);
        }

        @Override
        protected void onStop() {
            super.onStop(); 
            
            driver.setFlying(false);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[driver:" + driver + ", delegate:" + getDelegate() + "]";
        }
    }

    private static class Limited extends AbstractDecoratingBehavior {
        
        private double timeout;
        /**
         * Reset in onStart, so a restarted behavior gets its full timeout again.
         */
        private double time;

        public Limited( Behavior delegate, double timeout ) {
            super( delegate ); 
            this.timeout = timeout;
        }

        @Override
        protected boolean isActive() {
            return time < timeout && super.isActive();
        }

        @Override
        protected void onStart(Brain brain) {
            time = 0;
            super.onStart(brain);
        }

        @Override
        public boolean update( long frameTime, double step ) {
            // The delegate is updated before the step is added, so the frame that crosses the
            // limit still runs it. With timeout 1.0 and step 0.25, the fourth update brings time
            // to 1.0 and returns false.
            boolean result = super.update(frameTime, step);
            time += step;
            
            return time < timeout && result;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[timeout:" + timeout + ", delegate:" + getDelegate() + "]";
        }
    }
    
    private static class Constant extends AbstractBehavior {
        private String defaultAction;
        private SteeringPrimitive steering;

        public Constant( String defaultAction, SteeringPrimitive steering ) {
            this.defaultAction = defaultAction;
            this.steering = steering;
        }

        @Override
        protected void onStart(Brain brain) {
            getBrain().getAgent().setDefaultAction(defaultAction);
            getBrain().getAgent().setSteering(steering);
        }

        @Override
        public boolean update( long frameTime, double step ) {
            return true;
        }
    }

    public static class DoWhile extends AbstractDecoratingBehavior {
        private Predicate<Brain> condition;
        private Consumer<Brain> onDone;
        private Consumer<Brain> onInterrupted;

        public DoWhile( Behavior delegate, Predicate<Brain> condition ) {
            super( delegate ); 
            this.condition = condition;
        }

        public boolean isConditionMet() {
            return condition.test(getBrain());
        }
        
        @Override
        protected boolean isActive() {
            return isConditionMet() && super.isActive();
        }

        @Override
        protected void onStop() {
            super.onStop();

            // A false condition at stop time counts as done. A condition that still holds means
            // something else stopped the behavior, which counts as interrupted. Either callback
            // may be unset.
            if( !isConditionMet() ) {
                if( onDone != null ) {
                    onDone.accept(getBrain());
                }
            } else {
                if( onInterrupted != null ) {
                    onInterrupted.accept(getBrain());
                }
            }
        }
        
        /**
         * Both setters replace any earlier callback and return this for chaining.
         */
        public DoWhile onDone( Consumer<Brain> onDone ) {
            this.onDone = onDone;
            return this;
        }

        public DoWhile onInterrupted( Consumer<Brain> onInterrupted ) {
            this.onInterrupted = onInterrupted;
            return this;
        }

    } 
}
