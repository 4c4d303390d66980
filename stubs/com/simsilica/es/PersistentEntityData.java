// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

/**
 *  Entity data that stores some component types.
 */
public interface PersistentEntityData extends EntityData {

    /**
     *  Stores the type as if it implemented PersistentComponent.
     */
    public void markPersistentType( Class<? extends EntityComponent> type );
}
