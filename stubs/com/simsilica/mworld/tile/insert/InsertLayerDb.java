// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import java.io.File;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TileLayerDb;

/**
 * Keeps the insert layers of tiles under root/inserts.
 */
public class InsertLayerDb extends TileLayerDb<InsertLayer> {

    public InsertLayerDb( File root, InsertLayerProtocol protocol ) {
        super(root, "inserts", InsertLayer.class, protocol);
    }

    @Override
    protected InsertLayer createLayer( TileId id ) {
        return new InsertLayer(id);
    }
}
