// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  Thread-safe entity data kept in memory. Writes are made under one lock,
 *  and listeners and entity sets are told about each change in the order
 *  of the writes, on the writing thread.
 */
public class DefaultEntityData implements ObservableEntityData {

    private final Object lock = new Object();
    private final Map<Class<? extends EntityComponent>, Map<EntityId, EntityComponent>> components = new ConcurrentHashMap<>();
    private final List<EntityComponentListener> listeners = new CopyOnWriteArrayList<>();
    private final List<EntitySet> entitySets = new CopyOnWriteArrayList<>();
    private final Strings strings = new Strings();
    private long nextEntityId = 1;

    public DefaultEntityData() {
    }

    @Override
    public EntityId createEntity() {
        synchronized(lock) {
            long id = nextEntityId++;
            entityCreated(id);
            return new EntityId(id);
        }
    }

    @Override
    public void removeEntity( EntityId entityId ) {
        synchronized(lock) {
            for( Map.Entry<Class<? extends EntityComponent>, Map<EntityId, EntityComponent>> e : components.entrySet() ) {
                if( e.getValue().remove(entityId) != null ) {
                    changed(entityId, e.getKey(), null);
                }
            }
        }
    }

    @Override
    public void setComponent( EntityId entityId, EntityComponent component ) {
        synchronized(lock) {
            Class<? extends EntityComponent> type = component.getClass();
            components.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(entityId, component);
            changed(entityId, type, component);
        }
    }

    @Override
    public void setComponents( EntityId entityId, EntityComponent... values ) {
        synchronized(lock) {
            for( EntityComponent c : values ) {
                setComponent(entityId, c);
            }
        }
    }

    @Override
    public void removeComponent( EntityId entityId, Class type ) {
        synchronized(lock) {
            Map<EntityId, EntityComponent> map = components.get(type);
            if( map != null && map.remove(entityId) != null ) {
                changed(entityId, ((Class<?>)type).asSubclass(EntityComponent.class), null);
            }
        }
    }

    @Override
    public <T extends EntityComponent> T getComponent( EntityId entityId, Class<T> type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        return map == null ? null : type.cast(map.get(entityId));
    }

    @Override
    public EntityId findEntity( ComponentFilter filter, Class... types ) {
        synchronized(lock) {
            for( EntityId id : candidates(filter, types) ) {
                if( match(id, filter, types) != null ) {
                    return id;
                }
            }
            return null;
        }
    }

    @Override
    public Set<EntityId> findEntities( ComponentFilter filter, Class... types ) {
        synchronized(lock) {
            Set<EntityId> result = new LinkedHashSet<>();
            for( EntityId id : candidates(filter, types) ) {
                if( match(id, filter, types) != null ) {
                    result.add(id);
                }
            }
            return result;
        }
    }

    @Override
    public EntitySet getEntities( ComponentFilter filter, Class... types ) {
        EntitySet result = new EntitySet(this, filter, types);
        entitySets.add(result);
        return result;
    }

    @Override
    public StringIndex getStrings() {
        return strings;
    }

    @Override
    public void addEntityComponentListener( EntityComponentListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeEntityComponentListener( EntityComponentListener l ) {
        listeners.remove(l);
    }

    @Override
    public void close() {
        listeners.clear();
        entitySets.clear();
    }

    /**
     *  Returns the entity's components of the types if it has all of them
     *  and passes the filter, else null.
     */
    EntityComponent[] match( EntityId id, ComponentFilter filter, Class[] types ) {
        synchronized(lock) {
            if( filter != null ) {
                EntityComponent c = lookup(id, filter.getComponentType());
                if( c == null || !filter.evaluate(c) ) {
                    return null;
                }
            }
            EntityComponent[] result = new EntityComponent[types.length];
            for( int i = 0; i < types.length; i++ ) {
                result[i] = lookup(id, types[i]);
                if( result[i] == null ) {
                    return null;
                }
            }
            return result;
        }
    }

    private EntityComponent lookup( EntityId id, Class<?> type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        return map == null ? null : map.get(id);
    }

    void releaseEntitySet( EntitySet set ) {
        entitySets.remove(set);
    }

    private Set<EntityId> candidates( ComponentFilter filter, Class[] types ) {
        Class<?> type = filter != null ? filter.getComponentType() : types.length > 0 ? types[0] : null;
        Map<EntityId, EntityComponent> map = type == null ? null : components.get(type);
        return map == null ? Set.of() : map.keySet();
    }

    private void changed( EntityId entityId, Class<? extends EntityComponent> type, EntityComponent component ) {
        componentChanged(entityId, type, component);
        EntityChange change = new EntityChange(entityId, type, component);
        for( EntitySet set : entitySets ) {
            set.entityChange(change);
        }
        for( EntityComponentListener l : listeners ) {
            l.componentChange(change);
        }
    }

    /**
     *  Called under the write lock after an entity id was handed out.
     */
    protected void entityCreated( long id ) {
    }

    /**
     *  Called under the write lock after a component was set, or removed
     *  (component null).
     */
    protected void componentChanged( EntityId entityId, Class<? extends EntityComponent> type, EntityComponent component ) {
    }

    /**
     *  Called under the write lock after a string got a new id.
     */
    protected void stringAdded( int id, String s ) {
    }

    /**
     *  For subclasses that load stored data: puts the component in place
     *  without telling anybody.
     */
    protected void restoreComponent( EntityId entityId, EntityComponent component ) {
        synchronized(lock) {
            components.computeIfAbsent(component.getClass(), k -> new ConcurrentHashMap<>()).put(entityId, component);
        }
    }

    protected void restoreNextEntityId( long id ) {
        synchronized(lock) {
            nextEntityId = Math.max(nextEntityId, id);
        }
    }

    protected void restoreString( int id, String s ) {
        strings.put(id, s);
    }

    private class Strings implements StringIndex {
        private final Map<String, Integer> ids = new HashMap<>();
        private final Map<Integer, String> values = new HashMap<>();
        private int nextId = 0;

        @Override
        public int getStringId( String s, boolean add ) {
            synchronized(lock) {
                Integer id = ids.get(s);
                if( id != null ) {
                    return id;
                }
                if( !add ) {
                    return -1;
                }
                int result = nextId;
                put(result, s);
                stringAdded(result, s);
                return result;
            }
        }

        @Override
        public String getString( int id ) {
            synchronized(lock) {
                return values.get(id);
            }
        }

        private void put( int id, String s ) {
            synchronized(lock) {
                ids.put(s, id);
                values.put(id, s);
                nextId = Math.max(nextId, id + 1);
            }
        }
    }
}
