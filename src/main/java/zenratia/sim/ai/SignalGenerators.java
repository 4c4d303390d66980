package zenratia.sim.ai;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalGenerators 
{
    static Logger log = LoggerFactory.getLogger( SignalGenerators.class );


    public SignalGenerators() {
    }


   /**
    * The first firing is delayed by a random share of one period, so generators made at the same
    * moment do not all fire on the same frame.
    */
   public static IntervalGenerator interval( double frequency, SignalGenerator delegate ) {
       return interval( Math.random() * frequency, frequency, delegate );
   }


    public static IntervalGenerator interval( double startOffset, double frequency, SignalGenerator delegate ) {
        return new IntervalGenerator(startOffset, frequency, delegate);
    }
    
    /**
     * Wraps a delegate so it only runs once every frequency units of step time; frequency here is
     * a period, not a rate.
     */
    public static class IntervalGenerator implements SignalGenerator {
        private double startOffset;
        private double frequency;
        private SignalGenerator delegate;
        private double timeout;
        
        public IntervalGenerator(double startOffset, double frequency, SignalGenerator delegate) {
            this.timeout = startOffset;
            this.frequency = frequency;
            this.delegate = delegate;
        }
        
        public double getFrequency() {
            return frequency;
        }
        
        @Override
        public void generateSignals(Brain brain, long frameTime, double step) {
            // Fires at most once per call; a step longer than the period still yields one firing,
            // and the delegate is always handed the full period as its step rather than the
            // elapsed time.
            timeout -= step;
            if( timeout <= 0.0 ) {
                timeout = frequency;
                delegate.generateSignals(brain, frameTime, frequency);
            }
        }
    }

}
