// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;

/**
 * A 1024 x 1024 block area at one resolution: its terrain images plus any layers
 * and objects that tile functions put on it, keyed by class.
 */
public class Tile {

    static final int SIZE = 1024;
    private static final int COLUMN = 32;

    private final TileId tileId;
    private final Resolution resolution;
    private final boolean reset;
    private final Map<TerrainImageType, TerrainImage> images = new EnumMap<>(TerrainImageType.class);
    private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

    Tile( TileId tileId, Resolution resolution, boolean reset ) {
        this.tileId = tileId;
        this.resolution = resolution;
        this.reset = reset;
        for( TerrainImageType type : TerrainImageType.values() ) {
            images.put(type, new TerrainImage(type, resolution.getSize()));
        }
    }

    /**
     * The bin of a column in its tile, from the column's tile-local block x and z:
     * 0 to 1023, one bin per 32 x 32 column.
     */
    public static short getBinId( int localX, int localZ ) {
        return (short)(Math.floorDiv(localZ, COLUMN) * (SIZE / COLUMN) + Math.floorDiv(localX, COLUMN));
    }

    public TileId getTileId() {
        return tileId;
    }

    public Resolution getResolution() {
        return resolution;
    }

    /**
     * True for a tile built fresh by TileManager.createResetTile, without saved data.
     * Such a tile is not saved.
     */
    public boolean isReset() {
        return reset;
    }

    public <T> T get( Class<T> type ) {
        return type.cast(objects.get(type));
    }

    public <T> T get( TerrainImageType imageType, Class<T> type ) {
        return type.cast(images.get(imageType));
    }

    @SuppressWarnings("unchecked")
    public <T> T put( Class<T> type, T value ) {
        if( value == null ) {
            return (T)objects.remove(type);
        }
        return (T)objects.put(type, value);
    }

    /**
     * Copies the image samples under one column from another tile of the same place
     * and resolution.
     */
    public void setImageData( ColumnId columnId, Tile source ) {
        if( !source.tileId.equals(tileId) || source.resolution != resolution ) {
            throw new IllegalArgumentException("Tile:" + source + " does not match:" + this);
        }
        Vec3i local = columnId.getTileLocal(null);
        int spacing = resolution.getSpacing();
        int width = Math.max(1, COLUMN / spacing);
        for( TerrainImageType type : TerrainImageType.values() ) {
            images.get(type).copyArea(source.images.get(type), local.x / spacing, local.z / spacing, width);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tileId", tileId)
                .add("resolution", resolution)
                .add("reset", reset)
                .add("objects", objects.keySet())
                .toString();
    }
}
