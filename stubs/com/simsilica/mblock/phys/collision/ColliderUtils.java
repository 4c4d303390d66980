// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys.collision;

import com.simsilica.mblock.phys.Collider;

/**
 *  Collider helpers.
 */
public class ColliderUtils {

    private ColliderUtils() {
    }

    /**
     *  Samples the collider on a grid of the given spacing (in block units)
     *  and marks each of the 4x4x4 sub-cells that has at least half of its
     *  sample points inside the collider.
     */
    public static ShapeSignature calculateShapeSignature( Collider collider, float spacing ) {
        ShapeSignature result = new ShapeSignature(0);
        int samples = Math.max(1, Math.round(0.25f / spacing));
        double step = 0.25 / samples;
        for( int z = 0; z < 4; z++ ) {
            for( int y = 0; y < 4; y++ ) {
                for( int x = 0; x < 4; x++ ) {
                    int inside = 0;
                    for( int k = 0; k < samples; k++ ) {
                        for( int j = 0; j < samples; j++ ) {
                            for( int i = 0; i < samples; i++ ) {
                                if( collider.contains(x * 0.25 + (i + 0.5) * step,
                                                      y * 0.25 + (j + 0.5) * step,
                                                      z * 0.25 + (k + 0.5) * step) ) {
                                    inside++;
                                }
                            }
                        }
                    }
                    if( inside * 2 >= samples * samples * samples ) {
                        result.set(x, y, z);
                    }
                }
            }
        }
        return result;
    }
}
