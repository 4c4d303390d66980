// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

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
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mathd.Vec3i;

/**
 * Keeps the terrain images of tiles as files under root/images/(resolution)/(x)/(z).timg.
 */
public class TerrainImageDb {

    static Logger log = LoggerFactory.getLogger(TerrainImageDb.class);

    private final File root;

    public TerrainImageDb( File root ) {
        this.root = new File(root, "images");
    }

    /**
     * The function that writes a tile's images when any of them is new or changed.
     * Reset tiles are not written.
     */
    public TileFunction getSaveFunction() {
        return tile -> {
            if( !tile.isReset() ) {
                save(tile);
            }
        };
    }

    private File getFile( Tile tile ) {
        Vec3i corner = tile.getTileId().getWorld(null);
        return new File(root, tile.getResolution() + "/" + (corner.x / Tile.SIZE) + "/" + (corner.z / Tile.SIZE) + ".timg");
    }

    /**
     * Fills the tile's images from its file, if there is one.
     */
    void load( Tile tile ) {
        File f = getFile(tile);
        if( !f.exists() ) {
            return;
        }
        try( DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)))) ) {
            for( TerrainImageType type : TerrainImageType.values() ) {
                TerrainImage image = tile.get(type, TerrainImage.class);
                int version = in.readInt();
                image.read(in);
                image.getVersion().markLoaded(version);
            }
        } catch( IOException e ) {
            throw new RuntimeException("Error reading terrain images of:" + tile + " from:" + f, e);
        }
    }

    void save( Tile tile ) {
        boolean changed = false;
        for( TerrainImageType type : TerrainImageType.values() ) {
            changed |= tile.get(type, TerrainImage.class).getVersion().needsSave();
        }
        if( !changed ) {
            return;
        }
        File f = getFile(tile);
        f.getParentFile().mkdirs();
        File temp = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(temp)))) ) {
                for( TerrainImageType type : TerrainImageType.values() ) {
                    TerrainImage image = tile.get(type, TerrainImage.class);
                    out.writeInt(image.getVersion().getVersion());
                    image.write(out);
                }
            }
            Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch( IOException e ) {
            throw new RuntimeException("Error writing terrain images of:" + tile + " to:" + f, e);
        }
        for( TerrainImageType type : TerrainImageType.values() ) {
            tile.get(type, TerrainImage.class).getVersion().markSaved();
        }
        log.debug("Saved terrain images of:" + tile.getTileId() + " to:" + f);
    }
}
