// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockDataId;

/**
 * One piece of block data placed into the world with its low corner at world.
 * Carve flags: CARVE_BELOW clears the ground where the block data is empty below
 * its ground level, CARVE_ABOVE where it is empty at and above it.
 */
public class BlockInsert {

    public static final int CARVE_BELOW = 1;
    public static final int CARVE_ABOVE = 2;

    public final Vec3i world;
    public final BlockDataId blockDataId;
    public final int carveFlags;
    public final int xSize;
    public final int ySize;
    public final int zSize;
    public final boolean aboveGround;
    public final int groundLevel;
    public long objectId;

    public BlockInsert( Vec3i world, BlockDataId blockDataId, int carveFlags, int xSize, int ySize, int zSize,
                        boolean aboveGround, int groundLevel, long objectId ) {
        this.world = world;
        this.blockDataId = blockDataId;
        this.carveFlags = carveFlags;
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        this.aboveGround = aboveGround;
        this.groundLevel = groundLevel;
        this.objectId = objectId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("world", world)
                .add("blockDataId", blockDataId)
                .add("carveFlags", carveFlags)
                .add("size", xSize + "x" + ySize + "x" + zSize)
                .add("aboveGround", aboveGround)
                .add("groundLevel", groundLevel)
                .add("objectId", objectId)
                .toString();
    }
}
