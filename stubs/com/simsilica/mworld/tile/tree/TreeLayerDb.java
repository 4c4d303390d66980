// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.tree;

import java.io.File;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TileLayerDb;

/**
 * Keeps the tree layers of tiles under root/trees.
 */
public class TreeLayerDb extends TileLayerDb<TreeLayer> {

    public TreeLayerDb( File root, TreeLayerProtocol protocol ) {
        super(root, "trees", TreeLayer.class, protocol);
    }

    @Override
    protected TreeLayer createLayer( TileId id ) {
        return new TreeLayer(id);
    }
}
