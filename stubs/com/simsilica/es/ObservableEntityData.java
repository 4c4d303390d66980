// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

/**
 *  Entity data that tells listeners about every component change.
 */
public interface ObservableEntityData extends EntityData {

    public void addEntityComponentListener( EntityComponentListener l );

    public void removeEntityComponentListener( EntityComponentListener l );
}
