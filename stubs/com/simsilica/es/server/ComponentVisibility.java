// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es.server;

import com.simsilica.es.EntityComponent;

/**
 *  Decides which components of one type a connection may see.
 */
public interface ComponentVisibility {

    /**
     * The library's interface also has the methods that filter components and collect changes.
     */
    public Class<? extends EntityComponent> getComponentType();
}
