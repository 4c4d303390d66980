// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.hash.Hashing;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mworld.io.CellArrayProtocol;

/**
 * Keeps cell arrays as files in a folder, one file per id. The id is a hash of the
 * array's bytes, so the same content always gets the same id and is stored once.
 * Every get returns a new copy of the stored content.
 */
public class DefaultCellArrayStorage implements CellArrayStorage {

    static Logger log = LoggerFactory.getLogger(DefaultCellArrayStorage.class);

    private final File root;
    private final Map<CellArrayId, byte[]> cache = new ConcurrentHashMap<>();

    public DefaultCellArrayStorage( File root ) {
        this.root = root;
    }

    @Override
    public CellArray get( CellArrayId id ) {
        byte[] bytes = cache.get(id);
        if( bytes == null ) {
            File f = new File(root, id.toFileName());
            if( !f.exists() ) {
                return null;
            }
            try {
                bytes = Files.readAllBytes(f.toPath());
            } catch( IOException e ) {
                throw new RuntimeException("Error reading cell array:" + id + " from:" + f, e);
            }
            cache.put(id, bytes);
        }
        return CellArrayProtocol.fromBytes(bytes);
    }

    @Override
    public CellArrayId store( CellArray cells ) {
        byte[] bytes = CellArrayProtocol.toBytes(cells);
        CellArrayId id = new CellArrayId(Hashing.sha256().hashBytes(bytes).asLong());
        if( cache.putIfAbsent(id, bytes) == null ) {
            File f = new File(root, id.toFileName());
            if( !f.exists() ) {
                root.mkdirs();
                File temp = new File(root, id.toFileName() + ".tmp");
                try {
                    Files.write(temp.toPath(), bytes);
                    Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch( IOException e ) {
                    cache.remove(id);
                    throw new RuntimeException("Error writing cell array:" + id + " to:" + f, e);
                }
                log.debug("Stored:" + id + " in:" + f);
            }
        }
        return id;
    }
}
