// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

/**
 *  Told about every component change; may be called on any thread.
 */
public interface EntityComponentListener {
    public void componentChange( EntityChange change );
}
