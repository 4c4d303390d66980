// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

/**
 * Shades the terrain image under each tree's crown: the light there becomes the
 * negative shadow depth, 15 under the trunk fading to 0 at the crown's edge.
 */
public class ApplyTreeSplatsFunction implements TileFunction {

    private static final int MAX_SHADOW = 15;

    @Override
    public void accept( Tile tile ) {
        TreeLayer layer = tile.get(TreeLayer.class);
        if( layer == null ) {
            return;
        }
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        int size = terrain.getSize();
        for( Tree tree : layer.getTrees() ) {
            int r = tree.getCrownRadius() + 1;
            for( int x = Math.max(0, tree.x - r); x <= Math.min(size - 1, tree.x + r); x++ ) {
                for( int z = Math.max(0, tree.z - r); z <= Math.min(size - 1, tree.z + r); z++ ) {
                    double d = Math.sqrt((x - tree.x) * (x - tree.x) + (z - tree.z) * (z - tree.z));
                    int shadow = (int)Math.round(MAX_SHADOW * (1 - d / r));
                    if( shadow > 0 && -shadow < terrain.getLight(x, z) ) {
                        terrain.setLight(x, z, -shadow);
                    }
                }
            }
        }
    }
}
