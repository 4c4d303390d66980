// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

/**
 *  Marks a component type that persistent entity data keeps across restarts.
 */
public interface PersistentComponent extends EntityComponent {
}
