// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

/**
 * Columns kept in memory and saved as files under root: a column is read from its
 * file, or generated when it has none. New and changed columns are written by a
 * background thread a moment after the change (a dropped column is written at
 * once) and all pending ones at terminate().
 */
public class GeneratedColumnDb implements ColumnDb {

    static Logger log = LoggerFactory.getLogger(GeneratedColumnDb.class);

    private static final int MAX_COLUMNS = 128;
    private static final long WRITE_DELAY_MS = 1000;

    private final File root;
    private final Function<ColumnId, ColumnData> generator;
    private final Map<ColumnId, ColumnData> dirty = new ConcurrentHashMap<>();
    private final LoadingCache<ColumnId, ColumnData> cache;
    private final ScheduledExecutorService writer;

    public GeneratedColumnDb( File root, Function<ColumnId, ColumnData> generator ) {
        this.root = root;
        this.generator = generator;
        this.writer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ColumnWriter");
            t.setDaemon(true);
            return t;
        });
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(MAX_COLUMNS)
                .<ColumnId, ColumnData>removalListener(n -> {
                    if( n.getKey() != null && dirty.remove(n.getKey()) != null ) {
                        write(n.getValue());
                    }
                })
                .build(new CacheLoader<ColumnId, ColumnData>() {
                    @Override
                    public ColumnData load( ColumnId id ) {
                        return loadColumn(id);
                    }
                });
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        try {
            return cache.getUnchecked(id);
        } catch( UncheckedExecutionException e ) {
            if( e.getCause() instanceof RuntimeException ) {
                throw (RuntimeException)e.getCause();
            }
            throw e;
        }
    }

    @Override
    public void storeColumn( ColumnData column ) {
        markDirty(column);
    }

    @Override
    public void resetColumn( ColumnId id ) {
        dirty.remove(id);
        cache.invalidate(id);
        File f = getFile(id);
        if( f.exists() && !f.delete() ) {
            log.warn("Could not delete:" + f);
        }
        log.info("Reset column:" + id);
    }

    @Override
    public void terminate() {
        writer.shutdown();
        try {
            writer.awaitTermination(10, TimeUnit.SECONDS);
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        flush();
    }

    protected File getFile( ColumnId id ) {
        Vec3i world = id.getWorld(null);
        Vec3i tile = id.getTileId().getWorld(null);
        return new File(root, (tile.x / 1024) + "/" + (tile.z / 1024) + "/" + world.x + "_" + world.z + ".col");
    }

    protected ColumnData loadColumn( ColumnId id ) {
        File f = getFile(id);
        if( f.exists() ) {
            try( DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)))) ) {
                return ColumnData.read(in);
            } catch( IOException e ) {
                throw new RuntimeException("Error reading column:" + id + " from:" + f, e);
            }
        }
        ColumnData result = generator.apply(id);
        markDirty(result);
        return result;
    }

    protected void markDirty( ColumnData column ) {
        if( dirty.put(column.getColumnId(), column) == null && !writer.isShutdown() ) {
            writer.schedule(this::flush, WRITE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    protected void flush() {
        List<ColumnId> ids = new ArrayList<>(dirty.keySet());
        for( ColumnId id : ids ) {
            ColumnData column = dirty.remove(id);
            if( column != null ) {
                write(column);
            }
        }
    }

    protected synchronized void write( ColumnData column ) {
        File f = getFile(column.getColumnId());
        f.getParentFile().mkdirs();
        File temp = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(temp)))) ) {
                column.write(out);
            }
            Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch( IOException e ) {
            log.error("Error writing column:" + column.getColumnId() + " to:" + f, e);
        }
    }
}
