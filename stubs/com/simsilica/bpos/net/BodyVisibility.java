// Stand-in for the body position library: written from this project's calls.
package com.simsilica.bpos.net;

import com.google.common.base.MoreObjects;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.server.ComponentVisibility;
import com.simsilica.ethereal.StateListener;

/**
 *  The BodyPosition visibility rule of one connection, tied to that
 *  connection's object state.
 */
public class BodyVisibility implements ComponentVisibility {

    /**
     * Kept only for toString in this stub; the library's class uses it to limit which
     * BodyPositions the client sees.
     */
    private final StateListener stateListener;

    public BodyVisibility( StateListener stateListener ) {
        this.stateListener = stateListener;
    }

    @Override
    public Class<? extends EntityComponent> getComponentType() {
        return BodyPosition.class;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("stateListener", stateListener)
                .toString();
    }
}
