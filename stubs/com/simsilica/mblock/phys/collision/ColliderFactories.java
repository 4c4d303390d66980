// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys.collision;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mphys.AaBBox;

/**
 *  Makes the collider of each block type from its shape name ("cube" is the
 *  whole block). Other shapes get a whole-block collider when
 *  unknownAsCube is true, else none.
 */
public class ColliderFactories {

    private final boolean unknownAsCube;

    public ColliderFactories( boolean unknownAsCube ) {
        this.unknownAsCube = unknownAsCube;
    }

    /**
     *  One collider per type index; null for null types and shapes without one.
     */
    public Collider[] createColliders( BlockType[] types ) {
        Collider[] result = new Collider[types.length];
        for( int i = 0; i < types.length; i++ ) {
            BlockType type = types[i];
            if( type == null || type.getName() == null ) {
                continue;
            }
            if( "cube".equals(type.getName().getShape()) || unknownAsCube ) {
                result[i] = new Collider(new AaBBox(new Vec3d(0, 0, 0), new Vec3d(1, 1, 1)));
            }
        }
        return result;
    }
}
