/*
 * Times a repeating swing as a state machine over two clocks: total time since reset drives the
 * wind-up, and a swing time runs 0 to 1 on the way out and 1 to 2 on the way back. Callers advance
 * it with update, report impacts with blocked, and read the eased animation time, the strength and
 * the lead-in progress. Once swing time reaches 2 minus the flip-back amount, Recovery and Recoil
 * jump straight into a new Swing, so a completed swing chains into the next without ramp-up or
 * lead-in.
 */
package zenratia.sim;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingMotion {
    static Logger log = LoggerFactory.getLogger(SwingMotion.class);

    private enum State { 
        RampUp, LeadIn, Swing, Recovery, Recoil, Stalled
    }

    private State state;                
    private double time;
    private double swingTime;

    private double restitution;
    private double rampUp;
    private double leadIn;
    private double flip;

    public SwingMotion( double rampUp, double leadIn, double flipBack, double restitution ) {
        this.rampUp = rampUp;
        this.leadIn = leadIn;
        this.flip = flipBack;
        this.restitution = restitution;
        reset();
    }

    public void reset() {
        reset( State.RampUp );
    }

    protected void reset( State state ) {
        this.time = 0;
        this.swingTime = 0;
        this.state = state;
    }

    public double getStrength() {
        switch( state ) {
            case Swing:
                return swingTime;
            default:
                return 0;
        }
    }

    public double getLeadInPercent() {
        // Measured against total time since reset, so with leadIn 0.2 a time of 0.1 reads 0.5; the
        // flip from Recovery or Recoil sets time to at least leadIn, keeping this at 1 for chained
        // swings.
        if( time > leadIn ) {
            return 1.0;
        }
        return time / leadIn;   
    }

    public double getSwingTime() {
        // Squares the outward half and mirrors the square on the return: 0.5 gives 0.25, 1.5 gives
        // 2 − 0.25 = 1.75, and both halves meet at 1.
        double x = swingTime;
        if( x < 1 ) {
            x = x * x;
        } else if( x > 1 ) {
            // Drop back down but mirror it
            x = (2 - x);
            x = x * x;
            x = (2 - x);
        }
        return x;
    }

    public void blocked() {
        switch( state ) {
            case Swing:
                // Reverse the swing
                state = State.Recoil; 
                // Mirroring about 1 moves to the point on the return half whose eased value
                // mirrors the current one: 0.7 eases to 0.49 and 1.3 eases to 1.51, and
                // restitution 0.1 then gives 1.4.
                swingTime = 2 - swingTime;
                // Showing some restitution
                swingTime += restitution;
                if( swingTime > 2 ) {
                    swingTime = 2;
                }
                break;
            case RampUp:
                // Just reset
                reset();
                break;
            case LeadIn:
                // Also.
                reset();
                break;
            case Recovery:
                // We are too late and have to stall it
                state = State.Stalled;
                // Showing some restitution after a fashion
                swingTime -= restitution;
                if( swingTime <= 1 ) {
                    swingTime = 1;
                }
                break;
        }        
    }

    public void update( double step ) {
        // Total time advances in every state; RampUp and LeadIn compare it against their absolute
        // thresholds, not against the time spent in that state.
        time += step;
        switch( state ) {
            case Swing:
                swingTime += step;
                if( swingTime > 1 ) {
                    // Recover the arm
                    state = State.Recovery;
                }
                break;
            case RampUp:
                if( time > rampUp ) {
                    // On to the lead-in
                    state = State.LeadIn;
                    swingTime = 0; 
                }
                break;
            case LeadIn:
                // Just waiting until time >= leadIn
                if( time > leadIn ) {
                    // Time to swing
                    state = State.Swing;
                    swingTime = 0; 
                }
                break;
            case Recovery:
                // Continue but at a different speed?
                swingTime += step;
                break;
            case Recoil:
                // Continue but at a different speed?
                swingTime += step;
                break;
            case Stalled:
                // Go back
                swingTime -= step;
                if( swingTime <= 1 ) {
                    state = State.Recovery;
                }
                break;
        }
        if( swingTime >= 2 - flip ) {
            // We need to flip the swing back to start
            switch( state ) {
                case Recovery:
                    reset( State.Swing );
                    time = leadIn;
                    break;
                case Recoil:
                    reset( State.Swing );
                    time = leadIn + flip;
                    swingTime = flip;
                    break;
                 default:
                     reset();
            }
        }
    }   
}
