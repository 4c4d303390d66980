// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import com.google.common.base.MoreObjects;

/**
 *  The entity that created this entity.
 */
public class CreatedBy implements PersistentComponent {

    private EntityId creatorId;

    private CreatedBy() {
    }

    public CreatedBy( EntityId creatorId ) {
        this.creatorId = creatorId;
    }

    public EntityId getCreatorId() {
        return creatorId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("creatorId", creatorId)
                .toString();
    }
}
