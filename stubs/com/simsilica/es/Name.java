// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import com.google.common.base.MoreObjects;

/**
 *  The name of an entity.
 */
public class Name implements PersistentComponent {

    private String name;

    private Name() {
    }

    public Name( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .toString();
    }
}
