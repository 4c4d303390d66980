// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.base.MoreObjects;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileLayer;
import com.simsilica.mworld.tile.Version;

/**
 * The block inserts of one tile, with the generation level reached by whatever
 * fills it.
 */
public class InsertLayer implements TileLayer {

    private final TileId tileId;
    private final List<BlockInsert> inserts = new CopyOnWriteArrayList<>();
    private final Version version = new Version();
    private int generationLevel;

    public InsertLayer( TileId tileId ) {
        this.tileId = tileId;
    }

    public TileId getTileId() {
        return tileId;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public int getGenerationLevel() {
        return generationLevel;
    }

    public void setGenerationLevel( int generationLevel ) {
        if( this.generationLevel != generationLevel ) {
            this.generationLevel = generationLevel;
            version.markChanged();
        }
    }

    /**
     * The live list of inserts.
     */
    public List<BlockInsert> getInserts() {
        return inserts;
    }

    public void addInsert( BlockInsert insert ) {
        inserts.add(insert);
        version.markChanged();
    }

    /**
     * The column bins of this tile that any insert covers.
     */
    public Collection<Short> getActiveBinIds() {
        Vec3i origin = tileId.getWorld(null);
        Set<Short> result = new TreeSet<>();
        for( BlockInsert insert : inserts ) {
            int xMin = Math.max(0, insert.world.x - origin.x);
            int zMin = Math.max(0, insert.world.z - origin.z);
            int xMax = Math.min(1023, insert.world.x + insert.xSize - 1 - origin.x);
            int zMax = Math.min(1023, insert.world.z + insert.zSize - 1 - origin.z);
            for( int x = xMin & ~31; x <= xMax; x += 32 ) {
                for( int z = zMin & ~31; z <= zMax; z += 32 ) {
                    result.add(Tile.getBinId(x, z));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tileId", tileId)
                .add("generationLevel", generationLevel)
                .add("inserts", inserts.size())
                .add("version", version)
                .toString();
    }
}
