// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.base.MoreObjects;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TileLayer;
import com.simsilica.mworld.tile.Version;

/**
 * The trees of one tile.
 */
public class TreeLayer implements TileLayer {

    private final TileId tileId;
    private final List<Tree> trees = new CopyOnWriteArrayList<>();
    private final Version version = new Version();

    public TreeLayer( TileId tileId ) {
        this.tileId = tileId;
    }

    public TileId getTileId() {
        return tileId;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    /**
     * The live list of trees.
     */
    public List<Tree> getTrees() {
        return trees;
    }

    public void addTree( Tree tree ) {
        trees.add(tree);
        version.markChanged();
    }

    public boolean removeTree( Tree tree ) {
        if( trees.remove(tree) ) {
            version.markChanged();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tileId", tileId)
                .add("trees", trees.size())
                .add("version", version)
                .toString();
    }
}
