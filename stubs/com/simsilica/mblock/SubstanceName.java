// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

import java.io.Serializable;
import java.util.Objects;

/**
 * The name of a substance, as held by a Substance.
 */
public class SubstanceName implements Serializable {

    static final long serialVersionUID = 42L;

    private final String name;

    public SubstanceName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return Objects.equals(name, ((SubstanceName)o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
