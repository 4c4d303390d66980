// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

import java.io.Serializable;

import com.google.common.base.MoreObjects;

/**
 * Names a piece of block data (for example a building) that inserts place into the world.
 */
public final class BlockDataId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    public BlockDataId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof BlockDataId && ((BlockDataId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).toString();
    }
}
