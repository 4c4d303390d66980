// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import com.simsilica.mworld.TileId;

/**
 * Builds tiles on demand: a new tile gets its saved images from the TerrainImageDb,
 * then every tile function registered for its resolution runs on it, in the order
 * they were added. Recently used tiles are kept in memory; a dropped tile saves
 * its changed images first.
 */
public class TileManager {

    static Logger log = LoggerFactory.getLogger(TileManager.class);

    private static final int MAX_TILES = 16;

    private final TerrainImageDb imageDb;
    private final List<Step> steps = new CopyOnWriteArrayList<>();
    private final LoadingCache<Key, Tile> cache;

    public TileManager( TerrainImageDb imageDb ) {
        this.imageDb = imageDb;
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(MAX_TILES)
                .<Key, Tile>removalListener(n -> {
                    if( n.getValue() != null ) {
                        imageDb.save(n.getValue());
                    }
                })
                .build(new CacheLoader<Key, Tile>() {
                    @Override
                    public Tile load( Key key ) {
                        return createTile(key.id, key.resolution, false);
                    }
                });
    }

    /**
     * Adds functions that run on tiles of every resolution.
     */
    public void addTileFunction( TileFunction... functions ) {
        addTileFunction(null, functions);
    }

    /**
     * Adds functions that run only on tiles of the given resolution.
     */
    public void addTileFunction( Resolution resolution, TileFunction... functions ) {
        for( TileFunction f : functions ) {
            steps.add(new Step(resolution, f));
        }
    }

    public Tile getTile( TileId id, Resolution resolution ) {
        try {
            return cache.getUnchecked(new Key(id, resolution));
        } catch( UncheckedExecutionException e ) {
            if( e.getCause() instanceof RuntimeException ) {
                throw (RuntimeException)e.getCause();
            }
            throw e;
        }
    }

    /**
     * Builds the tile again from the tile functions alone, ignoring saved images. The
     * result is not kept and is never saved.
     */
    public Tile createResetTile( TileId id, Resolution resolution ) {
        return createTile(id, resolution, true);
    }

    protected Tile createTile( TileId id, Resolution resolution, boolean reset ) {
        long start = System.nanoTime();
        Tile tile = new Tile(id, resolution, reset);
        if( !reset ) {
            imageDb.load(tile);
        }
        for( Step step : steps ) {
            if( step.resolution == null || step.resolution == resolution ) {
                step.function.accept(tile);
            }
        }
        long end = System.nanoTime();
        log.info(String.format("Built tile %s %s in %.03f ms", id, resolution, (end - start) / 1000000.0));
        return tile;
    }

    private record Key( TileId id, Resolution resolution ) {
    }

    private record Step( Resolution resolution, TileFunction function ) {
    }
}
