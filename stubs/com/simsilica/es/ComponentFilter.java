// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

/**
 *  A condition on one component type of an entity.
 */
public interface ComponentFilter<T extends EntityComponent> {

    public Class<T> getComponentType();

    public boolean evaluate( EntityComponent c );
}
