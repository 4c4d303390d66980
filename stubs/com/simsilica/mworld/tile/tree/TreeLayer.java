// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.tree;

import java.util.List;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.AbstractTileLayer;

/**
 * The trees of one tile.
 */
public class TreeLayer extends AbstractTileLayer<Tree> {

    public TreeLayer( TileId tileId ) {
        super(tileId);
    }

    /**
     * The live list of trees.
     */
    public List<Tree> getTrees() {
        return items;
    }

    public void addTree( Tree tree ) {
        add(tree);
    }

    public boolean removeTree( Tree tree ) {
        if( items.remove(tree) ) {
            version.markChanged();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return toStringHelper("trees").toString();
    }
}
