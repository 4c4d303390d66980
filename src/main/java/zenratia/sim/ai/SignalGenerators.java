/*
 * Throttles signal generation: an IntervalGenerator wraps another SignalGenerator and forwards a
 * call to it only once enough step time has built up. The static factories build such wrappers
 * with either a given first delay or a random one.
 */
package zenratia.sim.ai;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalGenerators 
{
    static Logger log = LoggerFactory.getLogger( SignalGenerators.class );


    public SignalGenerators() {
    }


   /**
    * The first delay is random in [0, period), so generators made together do not all fire on the
    * same frame.
    */
   public static IntervalGenerator interval( double period, SignalGenerator delegate ) {
       return interval( Math.random() * period, period, delegate );
   }


    public static IntervalGenerator interval( double startOffset, double period, SignalGenerator delegate ) {
        return new IntervalGenerator(startOffset, period, delegate);
    }
    
    /**
     * Wraps a delegate so it only runs once every period units of step time.
     */
    public static class IntervalGenerator implements SignalGenerator {
        private double startOffset;
        private double period;
        private SignalGenerator delegate;
        private double timeout;
        
        public IntervalGenerator(double startOffset, double period, SignalGenerator delegate) {
            this.timeout = startOffset;
            this.period = period;
            this.delegate = delegate;
        }
        
        public double getPeriod() {
            return period;
        }
        
        @Override
        public void generateSignals(Brain brain, long frameTime, double step) {
            // Counts step time down. With a starting timeout of 1.0, a period of 2 and a step of
            // 0.5, the delegate fires on the second call and then on every fourth call, and it is
            // told a full period elapsed rather than the step.
            timeout -= step;
            if( timeout <= 0.0 ) {
                timeout = period;
                delegate.generateSignals(brain, frameTime, period);
            }
        }
    }

}
