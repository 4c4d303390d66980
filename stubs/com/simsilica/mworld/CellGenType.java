// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld;

/**
 * Which generation stage produced a cell, kept in bits 28-30 of the cell value,
 * above the block type and its masks. None is a cell without a stage (for example
 * one placed by a player).
 */
public enum CellGenType {
    None, Terrain, Flora, Tree, Insert;

    private static final int SHIFT = 28;
    private static final int MASK = 0x7 << SHIFT;
    private static final CellGenType[] VALUES = values();

    /**
     * Returns the cell value tagged with this stage.
     */
    public int apply( int value ) {
        return (value & ~MASK) | (ordinal() << SHIFT);
    }

    public static CellGenType getType( int value ) {
        int i = (value & MASK) >>> SHIFT;
        return i < VALUES.length ? VALUES[i] : None;
    }
}
