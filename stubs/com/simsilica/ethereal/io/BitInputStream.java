// Stand-in for the bit stream library: written from this project's calls.
package com.simsilica.ethereal.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what BitOutputStream wrote: values a given number of bits at a time,
 * most significant bit first. Values come back unsigned.
 */
public class BitInputStream implements AutoCloseable {

    private final InputStream in;
    private int current;
    private int bitsLeft;

    public BitInputStream( InputStream in ) {
        this.in = in;
    }

    /**
     * Reads count bits (0..32) as an unsigned value.
     */
    public int readBits( int count ) throws IOException {
        return (int)readLongBits(count);
    }

    /**
     * Reads count bits (0..64) as an unsigned value.
     */
    public long readLongBits( int count ) throws IOException {
        long result = 0;
        for( int i = 0; i < count; i++ ) {
            if( bitsLeft == 0 ) {
                current = in.read();
                if( current < 0 ) {
                    throw new EOFException("End of stream after " + i + " of " + count + " bits");
                }
                bitsLeft = 8;
            }
            bitsLeft--;
            result = (result << 1) | ((current >>> bitsLeft) & 1);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
