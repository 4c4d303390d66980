// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import java.io.File;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TileLayerDb;

/**
 * Keeps the morphology layers of tiles under root/morph.
 */
public class MorphologyLayerDb extends TileLayerDb<MorphologyLayer> {

    private final MorphologyLayerProtocol protocol;

    public MorphologyLayerDb( File root, MorphologyLayerProtocol protocol ) {
        super(root, "morph", MorphologyLayer.class, protocol);
        this.protocol = protocol;
    }

    public MorphologyLayerProtocol getProtocol() {
        return protocol;
    }

    @Override
    protected MorphologyLayer createLayer( TileId id ) {
        return new MorphologyLayer(id);
    }
}
