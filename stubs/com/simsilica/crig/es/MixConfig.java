// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig.es;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 *  A rig mix that an AnimationConfig uses.
 */
public class MixConfig {

    private String name;

    private MixConfig() {
    }

    public MixConfig( String name ) {
        this.name = name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof MixConfig && Objects.equals(name, ((MixConfig)o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name)
                .toString();
    }
}
