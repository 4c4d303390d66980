// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Keeps one object of type T per entity of an entity set. Subclasses
 *  create, update and release the objects; start(), update() and stop()
 *  run on the owner's thread, getObject() may be called from any thread.
 */
public abstract class EntityContainer<T> {

    private final EntityData ed;
    private final Class[] types;
    private final Class<?> objectType;
    private ComponentFilter filter;
    private EntitySet entities;
    private final Map<EntityId, T> objects = new ConcurrentHashMap<>();
    private volatile T[] array;

    protected EntityContainer( EntityData ed, Class... types ) {
        this.ed = ed;
        this.types = types;
        this.objectType = findObjectType(getClass());
        this.array = newArray(0);
    }

    /**
     *  Sets the filter; when running, the next update() adds and removes
     *  objects to match it.
     */
    public void setFilter( ComponentFilter filter ) {
        this.filter = filter;
        if( entities != null ) {
            entities.resetFilter(filter);
        }
    }

    /**
     *  Creates the objects for the entities that match now.
     */
    public void start() {
        entities = ed.getEntities(filter, types);
        entities.applyChanges();
        for( Entity e : entities.getAddedEntities() ) {
            add(e);
        }
        updateArray();
    }

    /**
     *  Applies the entity changes to the objects. Returns true if anything changed.
     */
    public boolean update() {
        if( entities == null || !entities.applyChanges() ) {
            return false;
        }
        for( Entity e : entities.getRemovedEntities() ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        for( Entity e : entities.getAddedEntities() ) {
            add(e);
        }
        for( Entity e : entities.getChangedEntities() ) {
            T object = objects.get(e.getId());
            if( object != null ) {
                updateObject(object, e);
            }
        }
        updateArray();
        return true;
    }

    /**
     *  Removes all of the objects and lets go of the entity set.
     */
    public void stop() {
        if( entities == null ) {
            return;
        }
        for( Entity e : entities ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        entities.release();
        entities = null;
        objects.clear();
        updateArray();
    }

    public int size() {
        return objects.size();
    }

    public T getObject( EntityId id ) {
        return objects.get(id);
    }

    /**
     *  The current objects, in an array of the subclass's element type.
     */
    protected T[] getArray() {
        return array;
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );

    private void add( Entity e ) {
        T object = addObject(e);
        if( object != null ) {
            objects.put(e.getId(), object);
        }
    }

    private void updateArray() {
        array = objects.values().toArray(newArray(0));
    }

    @SuppressWarnings("unchecked")
    private T[] newArray( int size ) {
        return (T[])Array.newInstance(objectType, size);
    }

    /**
     *  Finds the class given for T where a subclass extends EntityContainer.
     */
    private static Class<?> findObjectType( Class<?> c ) {
        while( c.getSuperclass() != EntityContainer.class ) {
            c = c.getSuperclass();
        }
        Type t = c.getGenericSuperclass();
        if( t instanceof ParameterizedType ) {
            Type arg = ((ParameterizedType)t).getActualTypeArguments()[0];
            if( arg instanceof Class ) {
                return (Class<?>)arg;
            }
            if( arg instanceof ParameterizedType ) {
                return (Class<?>)((ParameterizedType)arg).getRawType();
            }
        }
        return Object.class;
    }
}
