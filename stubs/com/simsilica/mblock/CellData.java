// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

/**
 * Read access to a 3D grid of packed cell values.
 */
public interface CellData {
    public int getCell( int x, int y, int z );
}
