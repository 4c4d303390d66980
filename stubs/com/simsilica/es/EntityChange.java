// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import com.google.common.base.MoreObjects;

/**
 *  One component set on or removed from an entity. A null component
 *  means the component was removed.
 */
public class EntityChange {

    private final EntityId entityId;
    private final Class<? extends EntityComponent> type;
    private final EntityComponent component;

    public EntityChange( EntityId entityId, Class<? extends EntityComponent> type, EntityComponent component ) {
        this.entityId = entityId;
        this.type = type;
        this.component = component;
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public Class<? extends EntityComponent> getComponentType() {
        return type;
    }

    public EntityComponent getComponent() {
        return component;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("entityId", entityId)
                .add("type", type.getSimpleName())
                .add("component", component)
                .toString();
    }
}
