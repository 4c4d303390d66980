// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys.collision;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.phys.Collider;

import java.util.Objects;

/**
 *  Finds, among the block types of the same base (material), the one whose
 *  shape is closest to a sub-cell signature.
 */
public class SimilarShapeIndex {

    private final BlockType[] types;
    private final ShapeSignature[] signatures;

    public SimilarShapeIndex( BlockType[] types, Collider[] colliders ) {
        this.types = types;
        this.signatures = new ShapeSignature[types.length];
        for( int i = 0; i < types.length && i < colliders.length; i++ ) {
            if( types[i] != null && colliders[i] != null ) {
                signatures[i] = ColliderUtils.calculateShapeSignature(colliders[i], 1f / 8);
            }
        }
    }

    /**
     *  The index of the type with the same base as 'type' whose signature
     *  differs least from sig, or 0 (empty) when empty is at least as close.
     */
    public int findSimilar( BlockType type, ShapeSignature sig ) {
        String base = type.getName() == null ? null : type.getName().getBase();
        int best = 0;
        int bestDistance = Long.bitCount(sig.getBits());
        for( int i = 0; i < types.length; i++ ) {
            if( signatures[i] == null || types[i].getName() == null
                || !Objects.equals(base, types[i].getName().getBase()) ) {
                continue;
            }
            int d = sig.distance(signatures[i]);
            if( d < bestDistance ) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     *  A 4x4x4 cell array that copies the block type's shape out of the
     *  whole-block type of the same base, or null when there is none.
     */
    public CellArray createFacsimile( int blockType ) {
        if( blockType <= 0 || blockType >= types.length || signatures[blockType] == null ) {
            return null;
        }
        int fill = findSimilar(types[blockType], new ShapeSignature(ShapeSignature.FULL));
        if( fill == 0 ) {
            return null;
        }
        ShapeSignature sig = signatures[blockType];
        CellArray result = new CellArray(4);
        for( int z = 0; z < 4; z++ ) {
            for( int y = 0; y < 4; y++ ) {
                for( int x = 0; x < 4; x++ ) {
                    if( sig.isSet(x, y, z) ) {
                        result.setCell(x, y, z, fill);
                    }
                }
            }
        }
        MaskUtils.calculateSideMasks(result);
        return result;
    }
}
