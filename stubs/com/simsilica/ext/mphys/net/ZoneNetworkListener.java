// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys.net;

/**
 *  Told about each zone frame: beginUpdate, then the frame's entity updates
 *  are given to the zone manager, then endUpdate.
 */
public interface ZoneNetworkListener {

    public void beginUpdate( long frameTime );

    public void endUpdate();
}
