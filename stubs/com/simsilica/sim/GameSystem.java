// Stand-in for the game systems library: written from this project's calls.
package com.simsilica.sim;

/**
 *  A system that the GameSystemManager initializes, starts, updates
 *  once per frame, stops and terminates.
 */
public interface GameSystem {

    public void initialize( GameSystemManager manager );

    public void start();

    public void update( SimTime time );

    public void stop();

    public void terminate( GameSystemManager manager );
}
