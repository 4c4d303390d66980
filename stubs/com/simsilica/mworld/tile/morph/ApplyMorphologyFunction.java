// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

/**
 * Lets each morphology of the tile's layer change the tile's terrain images, in order.
 */
public class ApplyMorphologyFunction implements TileFunction {

    @Override
    public void accept( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null ) {
            return;
        }
        for( Morphology m : layer.getMorphology() ) {
            m.applyTerrain(tile);
        }
    }
}
