// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.util.Set;

/**
 *  Entities and their components.
 */
public interface EntityData {

    public EntityId createEntity();

    /**
     *  Removes all components of the entity.
     */
    public void removeEntity( EntityId entityId );

    public void setComponent( EntityId entityId, EntityComponent component );

    public void setComponents( EntityId entityId, EntityComponent... components );

    public void removeComponent( EntityId entityId, Class type );

    public <T extends EntityComponent> T getComponent( EntityId entityId, Class<T> type );

    /**
     *  Returns one entity that has all of the types and passes the filter
     *  (null for no filter), or null if there is none.
     */
    public EntityId findEntity( ComponentFilter filter, Class... types );

    public Set<EntityId> findEntities( ComponentFilter filter, Class... types );

    /**
     *  Returns a live set of the entities that have all of the types and pass
     *  the filter. It is empty until applyChanges() is called.
     */
    public EntitySet getEntities( ComponentFilter filter, Class... types );

    public StringIndex getStrings();

    public void close();
}
