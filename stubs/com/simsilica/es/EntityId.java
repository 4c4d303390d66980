// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.io.Serializable;

import com.google.common.base.MoreObjects;

/**
 *  The identity of an entity: a long value.
 */
public class EntityId implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    // For serializers
    private EntityId() {
    }

    public EntityId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return ((EntityId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .toString();
    }
}
