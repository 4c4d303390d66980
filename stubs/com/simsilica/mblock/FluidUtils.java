// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

/**
 * Packing of a fluid cell value: bits 0-7 hold the fluid type index (0 = no
 * fluid), bits 8-15 the fluid level in the cell.
 */
public class FluidUtils {

    private FluidUtils() {
    }

    public static int getType( int fluid ) {
        return fluid & 0xff;
    }

    public static int getLevel( int fluid ) {
        return (fluid >>> 8) & 0xff;
    }
}
