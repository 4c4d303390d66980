// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mworld.tile.TerrainImage;

/**
 * Merges the top of an insert into a tile's terrain image at sample x, z: elevation
 * is the first empty cell above the insert there, type its image type.
 */
public interface TerrainMerge {

    public void merge( TerrainImage terrain, int x, int z, int elevation, int type );
}
