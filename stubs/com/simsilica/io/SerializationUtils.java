// Stand-in for the serialization utilities library: written from this project's calls.
package com.simsilica.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *  Turns an object into Java-serialized bytes, optionally gzipped,
 *  split into packets of at most a given size, and back again.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    /**
     *  Always returns at least one packet, also for null.
     */
    public static byte[][] objectToPackets( Object value, int maxPacketSize, boolean gzip ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            OutputStream out = gzip ? new GZIPOutputStream(bytes) : bytes;
            try( ObjectOutputStream oOut = new ObjectOutputStream(out) ) {
                oOut.writeObject(value);
            }
        } catch( IOException e ) {
            throw new UncheckedIOException("Error serializing:" + value, e);
        }
        byte[] data = bytes.toByteArray();

        int count = Math.max(1, (data.length + maxPacketSize - 1) / maxPacketSize);
        byte[][] packets = new byte[count][];
        for( int i = 0; i < count; i++ ) {
            int start = i * maxPacketSize;
            packets[i] = Arrays.copyOfRange(data, start, Math.min(data.length, start + maxPacketSize));
        }
        return packets;
    }

    public static Object packetsToObject( byte[][] packets, boolean gzip ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for( byte[] packet : packets ) {
            bytes.write(packet, 0, packet.length);
        }
        try {
            InputStream in = new ByteArrayInputStream(bytes.toByteArray());
            if( gzip ) {
                in = new GZIPInputStream(in);
            }
            try( ObjectInputStream oIn = new ObjectInputStream(in) ) {
                return oIn.readObject();
            }
        } catch( IOException e ) {
            throw new UncheckedIOException("Error deserializing packets", e);
        } catch( ClassNotFoundException e ) {
            throw new IllegalStateException("Error deserializing packets", e);
        }
    }
}
