// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.Arrays;
import java.util.Objects;

/**
 *  Says how the rig of the target entity is animated: its layer and mixes.
 */
public class AnimationConfig implements EntityComponent {

    private EntityId target;
    private LayerConfig layer;
    private MixConfig[] mixes;

    private AnimationConfig() {
    }

    public AnimationConfig( EntityId target, LayerConfig layer, MixConfig... mixes ) {
        this.target = target;
        this.layer = layer;
        this.mixes = mixes;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        AnimationConfig other = (AnimationConfig)o;
        return Objects.equals(target, other.target) && Objects.equals(layer, other.layer)
            && Arrays.equals(mixes, other.mixes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, layer, Arrays.hashCode(mixes));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("target", target)
                .add("layer", layer)
                .add("mixes", Arrays.toString(mixes))
                .toString();
    }
}
