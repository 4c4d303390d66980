/*
 * Hands out Sedectile objects by id, loading them from per-sedectile files and completing any
 * incomplete one by running a list of workspace functions over a workspace built around it. A
 * Guava LoadingCache sits in front: getSedectile goes through the cache to loadSedectile. That
 * method reads or creates the sedectile through the inner SedectileDb and, when it is not
 * complete, builds it under the manager's lock. The manager also owns a FeatureRegistry on the
 * same root directory and passes it to each workspace. Calls must alternate initialize then
 * terminate, which bring up and down the databases and any Initializer or AutoCloseable functions.
 */
package zenratia.world.tile;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.db.SpoolingObjectDb;
import com.simsilica.mworld.tile.Initializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SedectileManager {

    static Logger log = LoggerFactory.getLogger(SedectileManager.class);

    private FeatureRegistry features;
    private SedectileDb sedectileDb;
    /**
     * Functions run in list order: constructor arguments first, then those added later.
     */
    private List<WorkspaceFunction> sedectileFunctions = new ArrayList<>();
    /**
     * Array copy of sedectileFunctions that getFunctions rebuilds lazily; null means it must be
     * rebuilt.
     */
    private WorkspaceFunction[] functionArray;

    private boolean initialized;

    /**
     * The builder sets no size or expiry limit, and the removal listener only logs at trace level.
     */
    private LoadingCache<SedectileId, Sedectile> cache;

    public SedectileManager( File root, WorkspaceFunction... functions ) {
        this.features = new FeatureRegistry(root);
        this.sedectileDb = new SedectileDb(root);
        sedectileFunctions.addAll(Arrays.asList(functions));
        cache = CacheBuilder.newBuilder()
                .removalListener(new RemovalListener<SedectileId, Sedectile>() {
                    @Override
                    public void onRemoval( RemovalNotification<SedectileId, Sedectile> notification ) {
                        if (log.isTraceEnabled()) {
                            log.trace("cacheRemoval(" + notification + ") reason:" + notification.getCause());
                        }
                    }
                })
                .build(new CacheLoader<SedectileId, Sedectile>() {
                    @Override
                    public Sedectile load( SedectileId id ) {
                        // Guava calls this on a cache miss; getUnchecked wraps any exception
                        // thrown here in an unchecked exception.
                        return loadSedectile(id);
                    }
                });
    }

    public void addWorkspaceFunction( WorkspaceFunction f ) {
        sedectileFunctions.add(f);
        // Clearing the array makes the next getFunctions call include the new function.
        functionArray = null;
    }

    public void initialize() {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        log.info("initialize()");
        features.initialize();
        sedectileDb.initialize();

        // Databases are opened before functions are initialized; a failing Initializer is logged
        // and the remaining ones still run.
        for (WorkspaceFunction f : getFunctions()) {
            if (f instanceof Initializer) {
                try {
                    ((Initializer)f).initialize();
                } catch (Exception e) {
                    log.error("Error closing:" + f, e);
                }
            }
        }

        initialized = true;
    }

    public void terminate() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
        log.info("terminate()");

        // Functions are closed before the databases, and the databases in reverse of their startup
        // order; close failures are logged and the rest still close.
        for (WorkspaceFunction f : getFunctions()) {
            if (f instanceof AutoCloseable) {
                try {
                    ((AutoCloseable)f).close();
                } catch (Exception e) {
                    log.error("Error closing:" + f, e);
                }
            }
        }

        sedectileDb.terminate();
        features.terminate();
        initialized = false;
    }

    public Sedectile getSedectile( SedectileId id ) {
        if (log.isTraceEnabled()) {
            log.trace("getSedectile(" + id + ")");
        }
        // On a miss this loads and, if needed, builds the sedectile, so the call can block for a
        // full generation pass.
        return cache.getUnchecked(id);
    }

    public Sedectile getSedectileIfExists( SedectileId id ) {
        if (log.isTraceEnabled()) {
            log.trace("getSedectile(" + id + ")");
        }
        // Only the cache is consulted: a sedectile that has a file on disk but is not cached gives
        // null, and nothing is loaded or built.
        return cache.getIfPresent(id);
    }

    public FeatureRegistry getFeatures() {
        return features;
    }

    protected WorkspaceFunction[] getFunctions() {
        // The same array is returned until addWorkspaceFunction clears it; callers iterate this
        // array rather than the list.
        if (functionArray != null) {
            return functionArray;
        }
        functionArray = sedectileFunctions.toArray(new WorkspaceFunction[0]);
        return functionArray;
    }

    protected Sedectile loadSedectile( SedectileId id ) {
        if (log.isTraceEnabled()) {
            log.trace("loadSedectile(" + id + "):" + id.getWorld(null));
        }
        // Not null for a missing file, since SedectileDb.loadObject returns a new Sedectile then,
        // so a first request yields an incomplete sedectile to build.
        Sedectile result = sedectileDb.get(id);
        if (result.isComplete()) {
            if (log.isTraceEnabled()) {
                log.trace("Sedectile is already complete:" + id);
            }
            return result;
        }

        // Check again under the lock in case another thread completed
        // it while this one was waiting.
        synchronized (this) {
            if (result.isComplete()) {
                return result;
            }
            log.info("Building sedectile with new workspace centered on:" + id + "  loc:" + id.getWorld(null));
            // The workspace gets the feature registry and the sedectile database so functions can
            // reach neighbouring sedectiles and features; holding the manager's lock means only
            // one workspace is built at a time.
            Workspace workspace = new Workspace(result, 2, features, sedectileDb);
            for (WorkspaceFunction f : getFunctions()) {
                f.accept(workspace);
            }
            // Closed only after every function has run on it.
            workspace.close();
            return result;
        }
    }

    private class SedectileDb extends SpoolingObjectDb<SedectileId, Sedectile> {

        private File root;
        private byte zipMarker = 0x42;
        private int version = 0;

        public SedectileDb( File root ) {
            super("Sedectiles");
            this.root = root;
        }

        /**
         * Nests files by cell coordinate in y, x, z order: a key whose cell is (3, 0, -2) and
         * whose id is 17 maps to root/0/3/-2/17.sedectile. Directories are created on lookup,
         * including for reads of sedectiles that were never stored.
         */
        protected File getFile( SedectileId key ) {
            Vec3i cell = key.getCell(null);
            String path = cell.y + "/" + cell.x + "/" + cell.z;
            File dir = new File(root, path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String name = key.getId() + ".sedectile";
            File result = new File(dir, name);
            if (!result.getParentFile().exists()) {
                result.getParentFile().mkdirs();
            }
            return result;
        }

        protected ObjectOutputStream createOutputStream( File f ) throws IOException {
            FileOutputStream fOut = new FileOutputStream(f);
            // Same layout as FeatureDb: a raw marker byte, then gzip data holding the version and
            // the object.
            fOut.write(zipMarker);
            BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fOut));
            return new ObjectOutputStream(bos);
        }

        protected ObjectInputStream createInputStream( File f ) throws IOException {
            FileInputStream fIn = new FileInputStream(f);
            try {
                int marker = fIn.read();
                // A file that does not begin with the marker, including an empty one where read
                // returns -1, fails before any decompression.
                if (marker != zipMarker) {
                    throw new RuntimeException("Marker mismatch in:" + f + " Expected:" + zipMarker + " Found:" + marker);
                }

                BufferedInputStream bin = new BufferedInputStream(new GZIPInputStream(fIn));
                return new ObjectInputStream(bin);
            } catch (IOException | RuntimeException e) {
                // No returned stream will close the file, so it is closed here
                fIn.close();
                throw e;
            }
        }

        @Override
        protected void storeObject( SedectileId key, Sedectile value ) {
            try {
                // Unlike FeatureDb, writes are not logged; the version int goes first so
                // loadObject can check it.
                try (ObjectOutputStream out = createOutputStream(getFile(key))) {
                    out.writeInt(version);
                    out.writeObject(value);
                }
            } catch (IOException e) {
                throw new RuntimeException("Error storing value for:" + key, e);
            }
        }

        @Override
        protected Sedectile loadObject( SedectileId key ) {
            File f = getFile(key);

            // For now if we don't have this file then we will
            // create a new unresolved sedectile
            if (!f.exists()) {
                // A missing file yields a fresh sedectile for the key instead of null, and
                // loadSedectile then builds it.
                return new Sedectile(key);
            }

            try (ObjectInputStream in = createInputStream(f)) {

                int fileVersion = in.readInt();
                // The version is checked before deserializing, so a file written with a different
                // version fails before readObject runs.
                if (fileVersion != version) {
                    throw new RuntimeException("Version mismatch for:" + key
                            + " read:" + fileVersion + " expected:" + version);
                }

                return (Sedectile)in.readObject();

            } catch (ClassNotFoundException | IOException e) {
                throw new RuntimeException("Error reading value for:" + key + " from:" + f, e);
            }
        }
    }
}
