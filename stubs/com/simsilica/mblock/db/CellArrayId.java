// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.db;

/**
 * The id of a stored cell array. As a string it is the id in hex; as a file or
 * shape name it is that string with the type "ca", for example "1f.ca".
 */
public class CellArrayId {

    private final long id;

    public CellArrayId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Parses what toIdString() gives.
     */
    public static CellArrayId fromString( String s ) {
        return new CellArrayId(Long.parseUnsignedLong(s, 16));
    }

    public String toIdString() {
        return Long.toHexString(id);
    }

    public String toFileName() {
        return toIdString() + ".ca";
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return id == ((CellArrayId)o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "CellArrayId[" + toIdString() + "]";
    }
}
