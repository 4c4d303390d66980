/*
 * Packs a string, possibly null, into gzip-compressed bytes and unpacks it again; a leading
 * boolean flag lets null round-trip.
 */
package zenratia.text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  General text utilities.
 */
public class TextUtils {

    static Logger log = LoggerFactory.getLogger(TextUtils.class);

    /**
     *  Compresses the text to a byte array.
     */
    public static byte[] compress( String text ) {

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // writeUTF writes modified UTF-8 with a length prefix, so text whose encoding exceeds
        // 65535 bytes fails with an IOException, which is rethrown here.
        try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(bOut))) ) {
            out.writeBoolean(text != null);
            if( text != null ) {
                out.writeUTF(text);
            }
        } catch( IOException e ) {
            // This seems theoretically impossible
            throw new RuntimeException("Error compressing text", e);
        }
        // Read only after try-with-resources has closed the stream chain, which flushes the buffer
        // and writes the gzip trailer; read any earlier, the bytes would be incomplete.
        return bOut.toByteArray();
    }

    public static String decompress( byte[] data ) {
        ByteArrayInputStream bIn = new ByteArrayInputStream(data);
        try( DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bIn))) ) {
            boolean hasText = in.readBoolean();
            // Bytes not made by compress, or cut short, fail with an IOException and come back as
            // a RuntimeException.
            return hasText ? in.readUTF() : null;
        } catch( IOException e ) {
            throw new RuntimeException("Error decompressing text", e);
        }
    }
}
