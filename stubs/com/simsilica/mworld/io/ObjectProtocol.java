// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.io;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;

import java.io.IOException;

/**
 * Writes and reads objects of one type to and from bit streams.
 */
public interface ObjectProtocol<T> {

    public void write( T object, BitOutputStream out ) throws IOException;

    public T read( BitInputStream in ) throws IOException;
}
