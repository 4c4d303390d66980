// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;

/**
 * The items of one kind that one tile holds, in the order added, with the version that
 * marks the layer changed when one is added.
 */
public abstract class AbstractTileLayer<T> implements TileLayer {

    private final TileId tileId;
    protected final List<T> items = new CopyOnWriteArrayList<>();
    protected final Version version = new Version();

    protected AbstractTileLayer( TileId tileId ) {
        this.tileId = tileId;
    }

    public TileId getTileId() {
        return tileId;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    protected void add( T item ) {
        items.add(item);
        version.markChanged();
    }

    /**
     * Adds the ids of this tile's column bins that the world x, z range covers, ends
     * included.
     */
    protected void addBinIds( Set<Short> result, int xMin, int zMin, int xMax, int zMax ) {
        Vec3i origin = tileId.getWorld(null);
        xMin = Math.max(0, xMin - origin.x);
        zMin = Math.max(0, zMin - origin.z);
        xMax = Math.min(1023, xMax - origin.x);
        zMax = Math.min(1023, zMax - origin.z);
        for( int x = xMin & ~31; x <= xMax; x += 32 ) {
            for( int z = zMin & ~31; z <= zMax; z += 32 ) {
                result.add(Tile.getBinId(x, z));
            }
        }
    }

    protected MoreObjects.ToStringHelper toStringHelper( String itemsName ) {
        return MoreObjects.toStringHelper(this)
                .add("tileId", tileId)
                .add(itemsName, items.size())
                .add("version", version);
    }
}
