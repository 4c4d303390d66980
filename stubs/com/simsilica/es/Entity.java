// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.util.Arrays;

import com.google.common.base.MoreObjects;

/**
 *  An entity of an EntitySet: the set's component types of one entity id,
 *  as of the set's last applyChanges().
 */
public class Entity {

    private final EntityData ed;
    private final EntityId id;
    private final Class[] types;
    private volatile EntityComponent[] components;

    Entity( EntityData ed, EntityId id, Class[] types, EntityComponent[] components ) {
        this.ed = ed;
        this.id = id;
        this.types = types;
        this.components = components;
    }

    public EntityId getId() {
        return id;
    }

    /**
     *  Returns the component of that type, or null if the type is not one
     *  of the set's types.
     */
    public <T extends EntityComponent> T get( Class<T> type ) {
        EntityComponent[] current = components;
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] == type ) {
                return type.cast(current[i]);
            }
        }
        return null;
    }

    /**
     *  Sets the component on this entity and in the entity data.
     */
    public void set( EntityComponent c ) {
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] == c.getClass() ) {
                EntityComponent[] copy = components.clone();
                copy[i] = c;
                components = copy;
                break;
            }
        }
        ed.setComponent(id, c);
    }

    /**
     *  Takes the new values, returning true if any of them is a different object.
     */
    boolean update( EntityComponent[] values ) {
        EntityComponent[] current = components;
        boolean changed = false;
        for( int i = 0; i < values.length; i++ ) {
            if( values[i] != current[i] ) {
                changed = true;
                break;
            }
        }
        components = values;
        return changed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("components", Arrays.asList(components))
                .toString();
    }
}
