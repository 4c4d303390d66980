// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import java.lang.reflect.Array;

/**
 *  A copy-on-write list whose getArray() is an exactly sized array of the
 *  element type. The array returned is never changed afterwards, so it may be
 *  iterated while other threads add and remove.
 */
public class DynArray<T> {

    private final Class<T> type;
    private volatile T[] array;

    @SuppressWarnings("unchecked")
    public DynArray( Class<T> type ) {
        this.type = type;
        this.array = (T[])Array.newInstance(type, 0);
    }

    public synchronized void add( T item ) {
        T[] current = array;
        @SuppressWarnings("unchecked")
        T[] result = (T[])Array.newInstance(type, current.length + 1);
        System.arraycopy(current, 0, result, 0, current.length);
        result[current.length] = item;
        array = result;
    }

    /**
     *  Removes the first element equal to item; returns false if there is none.
     */
    public synchronized boolean remove( T item ) {
        T[] current = array;
        for( int i = 0; i < current.length; i++ ) {
            if( java.util.Objects.equals(current[i], item) ) {
                @SuppressWarnings("unchecked")
                T[] result = (T[])Array.newInstance(type, current.length - 1);
                System.arraycopy(current, 0, result, 0, i);
                System.arraycopy(current, i + 1, result, i, current.length - i - 1);
                array = result;
                return true;
            }
        }
        return false;
    }

    public T[] getArray() {
        return array;
    }

    public int size() {
        return array.length;
    }
}
