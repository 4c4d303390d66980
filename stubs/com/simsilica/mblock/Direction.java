// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

/**
 * The six sides of a cell. North is -z, East is +x, Up is +y. The bit masks are the
 * side bits that MaskUtils packs into a cell value: the four horizontal sides use
 * the low four bits (West=8, East=4, North=2, South=1), Up and Down the next two.
 */
public enum Direction {
    North(0, 0, -1, 0x02),
    South(0, 0, 1, 0x01),
    East(1, 0, 0, 0x04),
    West(-1, 0, 0, 0x08),
    Up(0, 1, 0, 0x10),
    Down(0, -1, 0, 0x20);

    final int dx;
    final int dy;
    final int dz;
    private final int bitMask;

    private Direction( int dx, int dy, int dz, int bitMask ) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.bitMask = bitMask;
    }

    public int getBitMask() {
        return bitMask;
    }
}
