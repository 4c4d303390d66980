// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

/**
 *  Marker for the values that are attached to entities.
 */
public interface EntityComponent {
}
