package zenratia.assembly.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import zenratia.assembly.Subassembly;
import zenratia.assembly.io.SubassemblyProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps subassemblies as files in a folder, one file per id named by
 *  SubassemblyId.toFileName() and holding SubassemblyProtocol bytes.  Every
 *  store gets a new id, one past the highest id in the folder, and a file is
 *  never rewritten, so an id always gives the same content.  Every get returns
 *  a new copy.
 */
public class DefaultSubassemblyStorage implements SubassemblyStorage {

    static Logger log = LoggerFactory.getLogger(DefaultSubassemblyStorage.class);

    private final File root;
    /**
     * Ids start at 1; the constructor raises this past every id already in the folder.
     */
    private long nextId = 1;

    public DefaultSubassemblyStorage( File root ) {
        this.root = root;
        // list() gives null when the folder does not exist yet, which leaves nextId at 1; store()
        // creates the folder.
        String[] names = root.list();
        if( names != null ) {
            for( String name : names ) {
                if( !name.endsWith(".asm") ) {
                    continue;
                }
                try {
                    // Ids are hex, so "ff.asm" gives 255 and the next store uses 256, written as
                    // "100.asm".
                    long id = SubassemblyId.fromString(name.substring(0, name.length() - 4)).getId();
                    nextId = Math.max(nextId, id + 1);
                } catch( NumberFormatException e ) {
                    log.warn("Skipping unknown file:" + name + " in:" + root);
                }
            }
        }
    }

    @Override
    public Subassembly get( SubassemblyId id ) {
        File f = new File(root, id.toFileName());
        if( !f.exists() ) {
            // A missing id gives null rather than an exception.
            return null;
        }
        try {
            return SubassemblyProtocol.fromBytes(Files.readAllBytes(f.toPath()));
        } catch( IOException e ) {
            throw new RuntimeException("Error reading subassembly:" + id + " from:" + f, e);
        }
    }

    @Override
    public boolean exists( SubassemblyId id ) {
        return new File(root, id.toFileName()).exists();
    }

    /**
     * Synchronized so two concurrent stores never take the same id.
     */
    @Override
    public synchronized SubassemblyId store( Subassembly subassembly ) {
        byte[] bytes = SubassemblyProtocol.toBytes(subassembly);
        root.mkdirs();
        SubassemblyId id = new SubassemblyId(nextId++);
        File f = new File(root, id.toFileName());
        try {
            // CREATE_NEW fails rather than rewrite an existing id
            Files.write(f.toPath(), bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch( IOException e ) {
            throw new RuntimeException("Error writing subassembly:" + id + " to:" + f, e);
        }
        log.debug("Stored:" + id + " in:" + f);
        return id;
    }

    /**
     * Lets the storage serve as a lookup function, with the same result as get().
     */
    @Override
    public Subassembly apply( SubassemblyId id ) {
        return get(id);
    }
}
