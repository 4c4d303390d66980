// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig.es;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 *  One animation layer of an AnimationConfig: a mask (null for the whole
 *  rig) and the actions that may play on it.
 */
public class LayerConfig {

    private String mask;
    private String[] actions;

    private LayerConfig() {
    }

    public LayerConfig( String mask, String... actions ) {
        this.mask = mask;
        this.actions = actions;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        LayerConfig other = (LayerConfig)o;
        return java.util.Objects.equals(mask, other.mask) && Arrays.equals(actions, other.actions);
    }

    @Override
    public int hashCode() {
        return 31 * java.util.Objects.hashCode(mask) + Arrays.hashCode(actions);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("mask", mask)
                .add("actions", Arrays.toString(actions))
                .toString();
    }
}
