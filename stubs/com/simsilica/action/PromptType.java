// Stand-in for the action library: written from this project's calls.
package com.simsilica.action;

import com.google.common.base.MoreObjects;

/**
 *  The kind of a prompt shown to a player, by name (for example "Info").
 *  Sent to clients over RMI, so it keeps a no-argument constructor for
 *  field serialization.
 */
public class PromptType {

    private String name;

    private PromptType() {
    }

    public PromptType( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .toString();
    }
}
