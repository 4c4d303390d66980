// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object store over subclass load and store methods. Every object read or updated
 * is kept in memory, so repeated gets return the same instance; update() writes the
 * object out at once.
 */
public abstract class SpoolingObjectDb<K, V> {

    static Logger log = LoggerFactory.getLogger(SpoolingObjectDb.class);

    private final String name;
    private final Map<K, V> objects = new ConcurrentHashMap<>();

    protected SpoolingObjectDb( String name ) {
        this.name = name;
    }

    public void initialize() {
        log.info("initialize() " + name);
    }

    public void terminate() {
        log.info("terminate() " + name + " objects:" + objects.size());
        objects.clear();
    }

    /**
     * The object for the key, loaded on first use. Null when loadObject gives null.
     */
    public V get( K key ) {
        V result = objects.get(key);
        if( result != null ) {
            return result;
        }
        synchronized( this ) {
            result = objects.get(key);
            if( result == null ) {
                result = loadObject(key);
                if( result != null ) {
                    objects.put(key, result);
                }
            }
        }
        return result;
    }

    public synchronized void update( K key, V value ) {
        objects.put(key, value);
        storeObject(key, value);
    }

    protected abstract void storeObject( K key, V value );

    protected abstract V loadObject( K key );
}
