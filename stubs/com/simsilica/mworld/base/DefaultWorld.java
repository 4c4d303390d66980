// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.World;
import com.simsilica.mworld.db.ColumnDb;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.pc.PointCloudManager;

/**
 * The world over the lit, observable column DB: cells are read from and written to
 * its columns (a write stores the column, which saves it and tells the listeners).
 * The tiles, terrain images and point clouds it is given are reached by the column
 * DB and its listeners, not by the world itself. A subclass may put it over any
 * column DB.
 */
public class DefaultWorld implements World {

    static Logger log = LoggerFactory.getLogger(DefaultWorld.class);

    private static final int MASK = 31;

    private final ColumnDb colDb;
    private final int maxY;

    public DefaultWorld( ObservableColumnDb colDb, TileManager tileManager, TerrainImageManager imageManager,
                         PointCloudManager pointCloudManager, int maxY ) {
        this(colDb, maxY);
    }

    protected DefaultWorld( ColumnDb colDb, int maxY ) {
        this.colDb = colDb;
        this.maxY = maxY;
    }

    public void initialize() {
        log.info("initialize() maxY:" + maxY);
    }

    /**
     * Saves the columns still waiting to be written.
     */
    public void terminate() {
        log.info("terminate()");
        colDb.terminate();
    }

    @Override
    public int getMaxY() {
        return maxY;
    }

    @Override
    public LeafData getWorldLeaf( Vec3d world ) {
        if( world.y < 0 || world.y >= maxY ) {
            return null;
        }
        return colDb.getColumn(ColumnId.fromWorld(world)).getLeafData((int)Math.floor(world.y));
    }

    @Override
    public int getWorldCell( Vec3d world ) {
        LeafData leaf = getWorldLeaf(world);
        if( leaf == null ) {
            return 0;
        }
        return leaf.getCell((int)Math.floor(world.x) & MASK, (int)Math.floor(world.y) & MASK,
                            (int)Math.floor(world.z) & MASK);
    }

    @Override
    public void setWorldCell( Vec3d world, int value ) {
        if( world.y < 0 || world.y >= maxY ) {
            log.warn("Ignoring cell outside the world at:" + world);
            return;
        }
        ColumnData column = colDb.getColumn(ColumnId.fromWorld(world));
        LeafData leaf = column.getLeafData((int)Math.floor(world.y));
        leaf.setCell((int)Math.floor(world.x) & MASK, (int)Math.floor(world.y) & MASK,
                     (int)Math.floor(world.z) & MASK, value);
        colDb.storeColumn(column);
    }

    /**
     * Reads the column again through the lighting stages of the column DB and tells
     * the column's listeners.
     */
    public void recalculateLighting( ColumnId id ) {
        log.info("recalculateLighting(" + id + ")");
        colDb.storeColumn(colDb.getColumn(id));
    }
}
