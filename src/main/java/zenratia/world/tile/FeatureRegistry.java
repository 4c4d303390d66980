/*
 * Stores and retrieves Feature objects keyed by FeatureId, each in its own gzip-compressed file
 * under a root directory. Callers use FeatureRegistry, which forwards get and update calls to an
 * inner SpoolingObjectDb subclass. That subclass supplies the file path and the storeObject and
 * loadObject hooks. Each file holds one marker byte, then a gzip stream carrying an int version
 * followed by the serialized feature. initialize and terminate only forward to the database, so
 * they bracket its use.
 */
package zenratia.world.tile;

import com.simsilica.mworld.db.SpoolingObjectDb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureRegistry {

    static Logger log = LoggerFactory.getLogger(FeatureRegistry.class);

    private FeatureDb featureDb;

    public FeatureRegistry( File root ) {
        this.featureDb = new FeatureDb(root);
    }

    public void initialize() {
        featureDb.initialize();
    }

    public void terminate() {
        featureDb.terminate();
    }

    /**
     * When loadObject finds no file it yields null, which Class.cast passes through unchanged; a
     * stored object of a different class makes cast throw ClassCastException.
     */
    public <T extends Feature> T getFeature( FeatureId<T> id, Class<T> type ) {
        return type.cast(featureDb.get(id));
    }

    /**
     * The key is taken from the feature itself, so the file written is the one getFile derives
     * from that id.
     */
    public void updateFeature( Feature feature ) {
        featureDb.update(feature.getFeatureId(), feature);
    }

    private class FeatureDb extends SpoolingObjectDb<FeatureId, Feature> {

        private byte zipMarker = 0x42;
        private int version = 0;
        private File root;

        public FeatureDb( File root ) {
            super("Features");
            this.root = root;
        }

        /**
         * Spreads files over two directory levels taken from the zero-padded hex id: id 0x1a2b3c4d
         * gives features/1a2/b3c/1a2b3c4d.<type>, where type is the simple class name of the key's
         * type. Missing parent directories are created here, so a read of a feature that was never
         * stored also creates its directories.
         */
        protected File getFile( FeatureId key ) {
            String id = String.format("%08x", key.getId());
            String p1 = id.substring(0, 3);
            String p2 = id.substring(3, 6);
            String type = key.getType().getSimpleName();
            File result = new File(root, "features/" + p1 + "/" + p2 + "/" + id + "." + type);
            if (!result.getParentFile().exists()) {
                result.getParentFile().mkdirs();
            }
            return result;
        }

        protected ObjectOutputStream createOutputStream( File f ) throws IOException {
            FileOutputStream fOut = new FileOutputStream(f);
            // The marker byte is written raw, ahead of the gzip stream, so it sits outside the
            // compressed data and createInputStream can read it before opening GZIPInputStream.
            fOut.write(zipMarker);
            BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fOut));
            return new ObjectOutputStream(bos);
        }

        protected ObjectInputStream createInputStream( File f ) throws IOException {
            FileInputStream fIn = new FileInputStream(f);
            try {
                int marker = fIn.read();
                // A file that does not start with the marker fails here rather than inside gzip or
                // object decoding; an empty file makes read return -1, which also fails.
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
        protected void storeObject( FeatureId key, Feature value ) {
            try {
                File f = getFile(key);
                log.info("Writing:" + f);
                try (ObjectOutputStream out = createOutputStream(f)) {
                    // The version int precedes the object; loadObject rejects any file whose
                    // version differs from this field.
                    out.writeInt(version);
                    out.writeObject(value);
                }
            } catch (IOException e) {
                throw new RuntimeException("Error storing value for:" + key, e);
            }
        }

        @Override
        protected Feature loadObject( FeatureId key ) {
            File f = getFile(key);

            if (log.isTraceEnabled()) {
                log.trace("loading:" + f + "  exists?" + f.exists());
            }

            // An absent feature loads as null rather than as a new object, unlike SedectileDb,
            // which creates an empty sedectile.
            if (!f.exists()) {
                return null;
            }

            try (ObjectInputStream in = createInputStream(f)) {

                int fileVersion = in.readInt();
                if (fileVersion != version) {
                    throw new RuntimeException("Version mismatch for:" + key
                            + " read:" + fileVersion + " expected:" + version);
                }
                return (Feature)in.readObject();
            } catch (ClassNotFoundException | IOException e) {
                // Missing classes and corrupt or truncated data both surface as one unchecked
                // exception naming the key and the file.
                throw new RuntimeException("Error reading value for:" + key + " from:" + f, e);
            }

        }
    }
}
