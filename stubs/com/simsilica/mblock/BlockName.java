// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

import java.util.Objects;

/**
 * A block type name: the base (the material, like "dirt") and the shape (like
 * "cube"). Written as "base:shape".
 */
public class BlockName {

    private final String base;
    private final String shape;

    public BlockName( String base, String shape ) {
        this.base = base;
        this.shape = shape;
    }

    public String getBase() {
        return base;
    }

    public String getShape() {
        return shape;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return Objects.equals(base, other.base) && Objects.equals(shape, other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, shape);
    }

    @Override
    public String toString() {
        return base + ":" + shape;
    }
}
