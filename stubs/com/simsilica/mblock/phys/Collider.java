// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mphys.AaBBox;

import java.util.Arrays;

/**
 *  The solid volume of a block type as boxes in the block's unit space
 *  (0 to 1 on each axis).
 */
public class Collider {

    private final AaBBox[] boxes;

    public Collider( AaBBox... boxes ) {
        this.boxes = boxes;
    }

    /**
     *  True when the block-space point is inside the solid volume.
     */
    public boolean contains( double x, double y, double z ) {
        for( AaBBox b : boxes ) {
            if( x >= b.min.x && x <= b.max.x && y >= b.min.y && y <= b.max.y && z >= b.min.z && z <= b.max.z ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("boxes", Arrays.asList(boxes))
                .toString();
    }
}
