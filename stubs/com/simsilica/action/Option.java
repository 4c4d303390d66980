// Stand-in for the action library: written from this project's calls.
package com.simsilica.action;

import com.google.common.base.MoreObjects;

/**
 *  One choice of an options prompt: its label and the action that choosing
 *  it runs on the target. Sent to clients over RMI, so it keeps a
 *  no-argument constructor for field serialization.
 */
public class Option<K> {

    private K target;
    private String name;
    private String action;

    private Option() {
    }

    public Option( K target, String name, String action ) {
        this.target = target;
        this.name = name;
        this.action = action;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("target", target)
                .add("name", name)
                .add("action", action)
                .toString();
    }
}
