// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es.common;

import com.google.common.base.MoreObjects;

import com.simsilica.es.PersistentComponent;

/**
 *  The game time at which the entity should go away.
 */
public class Decay implements PersistentComponent {

    private long expireTime;

    private Decay() {
    }

    public Decay( long expireTime ) {
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("expireTime", expireTime)
                .toString();
    }
}
