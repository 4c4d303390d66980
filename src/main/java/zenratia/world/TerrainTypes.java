package zenratia.world;

/**
 *  Packing of the terrain type kept per sample in a tile's terrain image.
 *  Bits 0-11 hold the base type, which is the block type of the ground there;
 *  bits 12-13 the foliage level (0..3); bits 14-15 the wetness level (0..3);
 *  bit 16 is set where the ground is frozen.
 */
public class TerrainTypes {

    /**
     * 12 bits allow base types 0..4095; a larger block type loses its high bits.
     */
    private static final int BASE_MASK = 0xfff;
    private static final int FOLIAGE_SHIFT = 12;
    private static final int WETNESS_SHIFT = 14;
    private static final int LEVEL_MASK = 0x3;
    /**
     * Bits above 16 are never set by encode, and the getters ignore them.
     */
    private static final int FROZEN_BIT = 1 << 16;

    private TerrainTypes() {
    }

    /**
     *  Packs the parts of a terrain type.  Levels outside 0..3 are clamped.
     */
    public static int encode( int baseType, int foliageLevel, int wetnessLevel, boolean frozen ) {
        int result = baseType & BASE_MASK;
        result |= clampLevel(foliageLevel) << FOLIAGE_SHIFT;
        result |= clampLevel(wetnessLevel) << WETNESS_SHIFT;
        if( frozen ) {
            result |= FROZEN_BIT;
        }
        return result;
    }

    public static int getBaseType( int type ) {
        return type & BASE_MASK;
    }

    public static int getFoliageLevel( int type ) {
        // The unsigned shift means the getters never read sign bits.
        return (type >>> FOLIAGE_SHIFT) & LEVEL_MASK;
    }

    public static int getWetnessLevel( int type ) {
        return (type >>> WETNESS_SHIFT) & LEVEL_MASK;
    }

    public static boolean isFrozen( int type ) {
        return (type & FROZEN_BIT) != 0;
    }

    private static int clampLevel( int level ) {
        // Keeps a level inside its 2 bits, so 5 becomes 3 and -1 becomes 0. It never spills into
        // the neighbouring field.
        return Math.max(0, Math.min(LEVEL_MASK, level));
    }
}
