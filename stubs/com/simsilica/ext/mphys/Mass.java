// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;

/**
 *  The mass of an entity's body; above 0 makes the body rigid (moving),
 *  otherwise it is static.
 */
public class Mass implements EntityComponent {

    private double mass;

    private Mass() {
    }

    public Mass( double mass ) {
        this.mass = mass;
    }

    public double getMass() {
        return mass;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return Double.compare(mass, ((Mass)o).mass) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(mass);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("mass", mass)
                .toString();
    }
}
