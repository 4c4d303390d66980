// Stand-in for the action library: written from this project's calls.
package com.simsilica.action;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.script.CompiledScript;

import com.google.common.base.MoreObjects;

/**
 *  A named type of object and its actions, compiled from the mods' Groovy
 *  source. An action the type does not define is looked up in its parent
 *  (the default type).
 */
public class ObjectType<A, K> {

    private final String name;
    private final Map<String, CompiledScript> actions;
    private final ObjectType<A, K> parent;

    ObjectType( String name, Map<String, CompiledScript> actions, ObjectType<A, K> parent ) {
        this.name = name;
        this.actions = actions;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /**
     * The names of the actions this type defines itself.
     */
    public Set<String> getActionNames() {
        return Collections.unmodifiableSet(actions.keySet());
    }

    /**
     * The action of this type or else of its parent, null if neither has it.
     */
    public CompiledScript findAction( String actionName ) {
        CompiledScript result = actions.get(actionName);
        if( result == null && parent != null ) {
            return parent.findAction(actionName);
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("actions", actions.keySet())
                .toString();
    }
}
