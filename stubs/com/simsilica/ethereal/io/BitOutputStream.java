// Stand-in for the bit stream library: written from this project's calls.
package com.simsilica.ethereal.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values a given number of bits at a time, most significant bit
 * first, packed into bytes. Only the low bits of each value are written.
 */
public class BitOutputStream implements AutoCloseable {

    private final OutputStream out;
    private int pending;
    private int pendingBits;

    public BitOutputStream( OutputStream out ) {
        this.out = out;
    }

    /**
     * Writes the low count bits (0..32) of value.
     */
    public void writeBits( int value, int count ) throws IOException {
        writeLongBits(value, count);
    }

    /**
     * Writes the low count bits (0..64) of value.
     */
    public void writeLongBits( long value, int count ) throws IOException {
        for( int i = count - 1; i >= 0; i-- ) {
            pending = (pending << 1) | (int)((value >>> i) & 1);
            pendingBits++;
            if( pendingBits == 8 ) {
                out.write(pending);
                pending = 0;
                pendingBits = 0;
            }
        }
    }

    /**
     * Writes any partial last byte (padded with 0 bits) and closes the
     * wrapped stream.
     */
    @Override
    public void close() throws IOException {
        if( pendingBits > 0 ) {
            out.write(pending << (8 - pendingBits));
            pending = 0;
            pendingBits = 0;
        }
        out.close();
    }
}
