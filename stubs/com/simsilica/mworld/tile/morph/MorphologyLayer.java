// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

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
 * The morphology (shape changes) that touches one tile, in the order added.
 */
public class MorphologyLayer implements TileLayer {

    private final TileId tileId;
    private final List<Morphology> morphology = new CopyOnWriteArrayList<>();
    private final Version version = new Version();

    public MorphologyLayer( TileId tileId ) {
        this.tileId = tileId;
    }

    public TileId getTileId() {
        return tileId;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public void addMorphology( Morphology m ) {
        morphology.add(m);
        version.markChanged();
    }

    /**
     * The live list of morphology.
     */
    public List<Morphology> getMorphology() {
        return morphology;
    }

    /**
     * True if any morphology of the layer is of the given type.
     */
    public boolean hasMorphology( Class<?> type ) {
        for( Morphology m : morphology ) {
            if( type.isInstance(m) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The column bins of this tile that any morphology covers.
     */
    public Collection<Short> getActiveBinIds() {
        Vec3i origin = tileId.getWorld(null);
        Set<Short> result = new TreeSet<>();
        for( Morphology m : morphology ) {
            Vec3i min = m.getMin();
            Vec3i max = m.getMax();
            int xMin = Math.max(0, min.x - origin.x);
            int zMin = Math.max(0, min.z - origin.z);
            int xMax = Math.min(1023, max.x - 1 - origin.x);
            int zMax = Math.min(1023, max.z - 1 - origin.z);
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
                .add("morphology", morphology.size())
                .add("version", version)
                .toString();
    }
}
