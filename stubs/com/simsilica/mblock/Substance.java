// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;

/**
 * An amount of a named substance, as a part of a block type or of a mix.
 */
public class Substance implements Serializable {

    static final long serialVersionUID = 42L;

    private final SubstanceName name;
    private final double amount;

    public Substance( String name, double amount ) {
        this(new SubstanceName(name), amount);
    }

    public Substance( SubstanceName name, double amount ) {
        this.name = name;
        this.amount = amount;
    }

    public SubstanceName getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        Substance other = (Substance)o;
        return Objects.equals(name, other.name) && Double.compare(amount, other.amount) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, amount);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name)
                .add("amount", amount)
                .toString();
    }
}
