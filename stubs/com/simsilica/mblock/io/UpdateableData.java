// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.io;

/**
 * Data that can take in a newer version of itself.
 */
public interface UpdateableData<T> {

    /**
     * Merges newer into this object and returns true if this object changed.
     */
    public boolean update( T newer );
}
