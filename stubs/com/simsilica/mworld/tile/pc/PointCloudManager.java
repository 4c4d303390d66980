// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.pc;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.tile.ColumnStates;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileManager;

/**
 * Tracks, per tile, which column bins need their point cloud rebuilt. A tile's states
 * are made on first use and given to initializeStates; afterwards every column that
 * changes in the column DB marks its bin dirty. This plain manager builds no point
 * clouds itself.
 */
public class PointCloudManager {

    static Logger log = LoggerFactory.getLogger(PointCloudManager.class);

    private final TileManager tileManager;
    private final Map<TileId, ColumnStates> states = new HashMap<>();
    private IntUnaryOperator pointIndexFunction;

    public PointCloudManager( File root, ObservableColumnDb colDb, TileManager tileManager,
                              TerrainImageManager imageManager ) {
        this.tileManager = tileManager;
        colDb.addListener(this::columnChanged);
    }

    public TileManager getTileManager() {
        return tileManager;
    }

    /**
     * Sets the function mapping block types to point cloud indexes.
     */
    public void setPointIndexFunction( IntUnaryOperator pointIndexFunction ) {
        this.pointIndexFunction = pointIndexFunction;
    }

    /**
     * The states of a tile, made and initialized on first use.
     */
    public synchronized ColumnStates getStates( TileId id ) {
        ColumnStates result = states.get(id);
        if( result == null ) {
            result = new ColumnStates();
            if( initializeStates(id, result) ) {
                log.info("Initialized point cloud states of:" + id + " " + result);
            }
            states.put(id, result);
        }
        return result;
    }

    /**
     * Sets up new states for a tile, returning true if it marked anything.
     */
    protected boolean initializeStates( TileId id, ColumnStates states ) {
        return false;
    }

    protected void columnChanged( ColumnId id ) {
        Vec3i local = id.getTileLocal(null);
        getStates(id.getTileId()).markDirty(Tile.getBinId(local.x, local.z));
    }
}
