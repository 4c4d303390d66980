// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

/**
 *  Maps strings to int ids and back.
 */
public interface StringIndex {

    /**
     *  Returns the id of the string. An unknown string gives a negative
     *  value unless add is true, in which case it gets a new id (>= 0).
     */
    public int getStringId( String s, boolean add );

    /**
     *  Returns the string of the id or null if there is none.
     */
    public String getString( int id );
}
