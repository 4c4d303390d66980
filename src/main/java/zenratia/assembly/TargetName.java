/*
 * Holds an immutable verb and state pair, both required to be non-null at construction, with the
 * one-argument form reusing the verb as the state. Equality and hashing cover both strings, so new
 * TargetName("open") equals new TargetName("open", "open").
 */
package zenratia.assembly;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A verb/state pair naming a target.  When no state is given,
 *  the state is the same as the verb.
 */ 
public class TargetName {

    static Logger log = LoggerFactory.getLogger(TargetName.class);

    private final String verb;
    private final String state;
    
    public TargetName( String verb ) {
        this(verb, verb);
    }
 
    public TargetName( String verb, String state ) {
        // The one-argument constructor delegates here, so a null verb is rejected by this same
        // check.
        if( verb == null ) {
            throw new IllegalArgumentException("Verb cannot be null");
        }
        if( state == null ) {
            throw new IllegalArgumentException("State cannot be null");
        }
        this.verb = verb;
        this.state = state;
    }
 
    public String getVerb() {
        return verb;
    }

    public String getState() {
        return state;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(verb, state);
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;
        
        TargetName other = (TargetName)o;
        if( !Objects.equals(other.verb, verb) ) {
            return false;
        }
        if( !Objects.equals(other.state, state) ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the simple class name followed by verb/state, e.g. TargetName[open/closed].
        return getClass().getSimpleName() + "[" + verb + "/" + state + "]";
    }
}
