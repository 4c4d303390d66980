// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.AbstractTileLayer;

/**
 * The morphology (shape changes) that touches one tile, in the order added.
 */
public class MorphologyLayer extends AbstractTileLayer<Morphology> {

    public MorphologyLayer( TileId tileId ) {
        super(tileId);
    }

    public void addMorphology( Morphology m ) {
        add(m);
    }

    /**
     * The live list of morphology.
     */
    public List<Morphology> getMorphology() {
        return items;
    }

    /**
     * True if any morphology of the layer is of the given type.
     */
    public boolean hasMorphology( Class<?> type ) {
        for( Morphology m : items ) {
            if( type.isInstance(m) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The column bins of this tile that any morphology covers.
     */
    public Collection<Short> getActiveBinIds() {
        Set<Short> result = new TreeSet<>();
        for( Morphology m : items ) {
            Vec3i min = m.getMin();
            Vec3i max = m.getMax();
            addBinIds(result, min.x, min.z, max.x - 1, max.z - 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return toStringHelper("morphology").toString();
    }
}
