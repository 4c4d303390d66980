// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;

/**
 * Keeps one kind of layer per tile as files under root/(name)/(resolution)/(x)/(z).layer:
 * the load function puts the saved layer (or a new empty one) on the tile, and the
 * save function writes it when it is new or changed. Reset tiles are not saved.
 */
public abstract class TileLayerDb<T extends TileLayer> {

    static Logger log = LoggerFactory.getLogger(TileLayerDb.class);

    private final File root;
    private final Class<T> type;
    private final ObjectProtocol<T> protocol;

    protected TileLayerDb( File root, String name, Class<T> type, ObjectProtocol<T> protocol ) {
        this.root = new File(root, name);
        this.type = type;
        this.protocol = protocol;
    }

    protected abstract T createLayer( TileId id );

    public void initialize() {
        root.mkdirs();
        log.info("initialize() " + type.getSimpleName() + " in:" + root);
    }

    public void terminate() {
        log.info("terminate() " + type.getSimpleName());
    }

    public TileFunction getLoadFunction() {
        return tile -> tile.put(type, load(tile));
    }

    public TileFunction getSaveFunction() {
        return tile -> {
            T layer = tile.get(type);
            if( layer != null && !tile.isReset() && layer.getVersion().needsSave() ) {
                save(tile, layer);
            }
        };
    }

    private File getFile( Tile tile ) {
        Vec3i corner = tile.getTileId().getWorld(null);
        return new File(root, tile.getResolution() + "/" + (corner.x / Tile.SIZE) + "/" + (corner.z / Tile.SIZE) + ".layer");
    }

    protected T load( Tile tile ) {
        File f = getFile(tile);
        if( !f.exists() ) {
            return createLayer(tile.getTileId());
        }
        try( BitInputStream in = new BitInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)))) ) {
            int version = in.readBits(32);
            T result = protocol.read(in);
            result.getVersion().markLoaded(version);
            return result;
        } catch( IOException e ) {
            throw new RuntimeException("Error reading " + type.getSimpleName() + " of:" + tile + " from:" + f, e);
        }
    }

    protected void save( Tile tile, T layer ) {
        File f = getFile(tile);
        f.getParentFile().mkdirs();
        File temp = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            try( BitOutputStream out = new BitOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(temp)))) ) {
                out.writeBits(layer.getVersion().getVersion(), 32);
                protocol.write(layer, out);
            }
            Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch( IOException e ) {
            throw new RuntimeException("Error writing " + type.getSimpleName() + " of:" + tile + " to:" + f, e);
        }
        layer.getVersion().markSaved();
        log.debug("Saved " + type.getSimpleName() + " of:" + tile.getTileId() + " to:" + f);
    }
}
