// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

/**
 * Implemented by functions that need to set up state before they are first used.
 */
public interface Initializer {

    public void initialize();
}
