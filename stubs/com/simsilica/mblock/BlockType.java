// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;

/**
 * A block type: its name and the substances one block of it is made of.
 */
public class BlockType {

    private final BlockName name;
    private final Substance[] substances;

    public BlockType( BlockName name, Substance... substances ) {
        this.name = name;
        this.substances = substances;
    }

    public BlockName getName() {
        return name;
    }

    public Substance[] getSubstances() {
        return substances;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        BlockType other = (BlockType)o;
        return Objects.equals(name, other.name) && Arrays.equals(substances, other.substances);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, Arrays.hashCode(substances));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name)
                .add("substances", Arrays.toString(substances))
                .toString();
    }
}
