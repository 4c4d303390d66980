// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.io.File;
import java.util.function.IntUnaryOperator;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.db.ObservableColumnDb;

/**
 * Hands out the terrain images of tiles. This plain manager reads them straight from
 * the tiles of the TileManager, which load and save them through the TerrainImageDb,
 * so it does not use the column DB or the image type function (block type to image
 * type) it is given.
 */
public class TerrainImageManager {

    private final TileManager tileManager;

    public TerrainImageManager( File root, TerrainImageDb imageDb, ObservableColumnDb colDb,
                                TileManager tileManager, IntUnaryOperator imageTypes ) {
        this.tileManager = tileManager;
    }

    public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution resolution ) {
        return tileManager.getTile(id, resolution).get(type, TerrainImage.class);
    }
}
