// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

import com.simsilica.mblock.io.BlockTypeData;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide table of block types. A type's index in the table is the type
 * value kept in cells (see MaskUtils); slot 0 is empty.
 */
public class BlockTypeIndex {

    static Logger log = LoggerFactory.getLogger(BlockTypeIndex.class);

    private static volatile BlockType[] types = new BlockType[0];
    private static volatile int badTypeIndex;
    private static volatile Map<BlockName, Integer> nameIndex = new HashMap<>();

    private BlockTypeIndex() {
    }

    public static synchronized void initialize( BlockTypeData data ) {
        log.info("initialize(size:" + data.types.length + ")");
        Map<BlockName, Integer> index = new HashMap<>();
        for( int i = 0; i < data.types.length; i++ ) {
            BlockType type = data.types[i];
            if( type != null ) {
                index.put(type.getName(), i);
            }
        }
        types = data.types.clone();
        badTypeIndex = data.badTypeIndex;
        nameIndex = index;
    }

    public static synchronized void reset() {
        types = new BlockType[0];
        badTypeIndex = 0;
        nameIndex = new HashMap<>();
    }

    public static BlockType[] getTypes() {
        return types;
    }

    public static int getTypeCount() {
        return types.length;
    }

    /**
     * Returns null for the empty slot and for an index outside of the table.
     */
    public static BlockType get( int index ) {
        BlockType[] array = types;
        if( index < 0 || index >= array.length ) {
            return null;
        }
        return array[index];
    }

    public static int findType( BlockName name, int defaultType ) {
        Integer result = nameIndex.get(name);
        return result == null ? defaultType : result;
    }

    public static int getBadTypeIndex() {
        return badTypeIndex;
    }
}
