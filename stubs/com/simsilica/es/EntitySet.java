// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.common.base.MoreObjects;

/**
 *  The entities that have all of a set of component types and pass a filter.
 *  Changes made to the entity data are collected on any thread and take
 *  effect in the set when its owner calls applyChanges().
 */
public class EntitySet implements Iterable<Entity> {

    private final DefaultEntityData ed;
    private final Class[] types;
    private ComponentFilter filter;
    private volatile ComponentFilter newFilter;
    private volatile boolean rescan = true;
    private final ConcurrentLinkedQueue<EntityId> pending = new ConcurrentLinkedQueue<>();
    private final Map<EntityId, Entity> entities = new LinkedHashMap<>();
    private final Set<Entity> added = new LinkedHashSet<>();
    private final Set<Entity> changed = new LinkedHashSet<>();
    private final Set<Entity> removed = new LinkedHashSet<>();

    EntitySet( DefaultEntityData ed, ComponentFilter filter, Class[] types ) {
        this.ed = ed;
        // Package-private here, whereas the library's EntitySet.resetFilter() is public.
        this.types = types.clone();
        this.filter = filter;
        this.newFilter = filter;
    }

    /**
     *  Replaces the filter; the next applyChanges() checks every entity again.
     */
    void resetFilter( ComponentFilter filter ) {
        this.newFilter = filter;
        this.rescan = true;
    }

    /**
     *  Brings the set up to date. Returns true if entities were added,
     *  changed or removed, which the get*Entities() methods then return.
     */
    public boolean applyChanges() {
        added.clear();
        changed.clear();
        removed.clear();

        Set<EntityId> check = new LinkedHashSet<>();
        for( EntityId id; (id = pending.poll()) != null; ) {
            check.add(id);
        }
        if( rescan ) {
            rescan = false;
            filter = newFilter;
            check.addAll(entities.keySet());
            check.addAll(ed.findEntities(filter, types));
        }

        for( EntityId id : check ) {
            EntityComponent[] values = ed.match(id, filter, types);
            Entity e = entities.get(id);
            if( values == null ) {
                if( e != null ) {
                    entities.remove(id);
                    removed.add(e);
                }
            } else if( e == null ) {
                e = new Entity(ed, id, types, values);
                entities.put(id, e);
                added.add(e);
            } else if( e.update(values) ) {
                changed.add(e);
            }
        }
        return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
    }

    public Set<Entity> getAddedEntities() {
        return Collections.unmodifiableSet(added);
    }

    public Set<Entity> getChangedEntities() {
        return Collections.unmodifiableSet(changed);
    }

    public Set<Entity> getRemovedEntities() {
        return Collections.unmodifiableSet(removed);
    }

    @Override
    public Iterator<Entity> iterator() {
        return Collections.unmodifiableCollection(entities.values()).iterator();
    }

    /**
     *  Stops watching the entity data and empties the set.
     */
    public void release() {
        ed.releaseEntitySet(this);
        pending.clear();
        entities.clear();
        added.clear();
        changed.clear();
        removed.clear();
    }

    /**
     *  Called by the entity data for every change, on the changing thread.
     */
    void entityChange( EntityChange change ) {
        Class type = change.getComponentType();
        ComponentFilter f = newFilter;
        if( f != null && f.getComponentType() == type ) {
            pending.add(change.getEntityId());
            return;
        }
        for( Class t : types ) {
            if( t == type ) {
                pending.add(change.getEntityId());
                return;
            }
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("filter", filter)
                .add("size", entities.size())
                .toString();
    }
}
