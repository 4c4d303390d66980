// Stand-in for the body position library: written from this project's calls.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;

/**
 *  Marks an entity as a large object, tracked by LargeGridCell rather than
 *  by the regular zones.
 */
public class LargeObject implements EntityComponent {

    public LargeObject() {
    }

    @Override
    public boolean equals( Object o ) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return LargeObject.class.hashCode();
    }

    @Override
    public String toString() {
        return "LargeObject[]";
    }
}
