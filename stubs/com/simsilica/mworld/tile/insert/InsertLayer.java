// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.insert;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.AbstractTileLayer;

/**
 * The block inserts of one tile, with the generation level reached by whatever
 * fills it.
 */
public class InsertLayer extends AbstractTileLayer<BlockInsert> {

    private int generationLevel;

    public InsertLayer( TileId tileId ) {
        super(tileId);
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
        return items;
    }

    public void addInsert( BlockInsert insert ) {
        add(insert);
    }

    /**
     * The column bins of this tile that any insert covers.
     */
    public Collection<Short> getActiveBinIds() {
        Set<Short> result = new TreeSet<>();
        for( BlockInsert insert : items ) {
            addBinIds(result, insert.world.x, insert.world.z,
                      insert.world.x + insert.xSize - 1, insert.world.z + insert.zSize - 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return toStringHelper("inserts").add("generationLevel", generationLevel).toString();
    }
}
