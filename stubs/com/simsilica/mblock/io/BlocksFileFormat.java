// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.io;

import com.google.gson.Gson;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads ".blocks" files: JSON of the form
 * <pre>
 * { "size": [sx, sy, sz], "palette": ["stone:cube", ...], "cells": [0, 1, ...] }
 * </pre>
 * A cell holds 0 for empty or n for the n-th palette name (counting from 1); cells
 * run x fastest, then z, then y. Without "cells" the object is empty. Palette names
 * are looked up in BlockTypeIndex; an unknown name becomes the bad type.
 */
public class BlocksFileFormat {

    static Logger log = LoggerFactory.getLogger(BlocksFileFormat.class);

    private static final Gson gson = new Gson();

    private BlocksFileFormat() {
    }

    private static class BlocksJson {
        int[] size;
        String[] palette;
        int[] cells;
    }

    /**
     * Reads the blocks file resource. With calculateMasks the side masks of the
     * cells are worked out (MaskUtils.calculateSideMasks).
     */
    public static BlockObject readBlocks( String resource, boolean calculateMasks ) throws IOException {
        InputStream in = BlocksFileFormat.class.getResourceAsStream(resource);
        if( in == null ) {
            throw new IOException("Blocks resource not found:" + resource);
        }
        BlocksJson json;
        try( Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8) ) {
            json = gson.fromJson(reader, BlocksJson.class);
        }
        if( json == null || json.size == null || json.size.length != 3 ) {
            throw new IOException("No [x, y, z] size in:" + resource);
        }
        CellArray cells = new CellArray(json.size[0], json.size[1], json.size[2]);
        if( json.cells != null ) {
            int count = json.size[0] * json.size[1] * json.size[2];
            if( json.cells.length != count ) {
                throw new IOException("Expected " + count + " cells, found " + json.cells.length
                                      + " in:" + resource);
            }
            int[] types = new int[json.palette == null ? 1 : json.palette.length + 1];
            for( int i = 1; i < types.length; i++ ) {
                String name = json.palette[i - 1];
                int split = name.indexOf(':');
                if( split < 0 ) {
                    throw new IOException("Palette name is not base:shape:" + name + " in:" + resource);
                }
                BlockName blockName = new BlockName(name.substring(0, split), name.substring(split + 1));
                types[i] = BlockTypeIndex.findType(blockName, BlockTypeIndex.getBadTypeIndex());
            }
            int i = 0;
            for( int y = 0; y < json.size[1]; y++ ) {
                for( int z = 0; z < json.size[2]; z++ ) {
                    for( int x = 0; x < json.size[0]; x++ ) {
                        int p = json.cells[i++];
                        if( p < 0 || p >= types.length ) {
                            throw new IOException("Palette index " + p + " out of range in:" + resource);
                        }
                        cells.setCell(x, y, z, types[p]);
                    }
                }
            }
        }
        if( calculateMasks ) {
            MaskUtils.calculateSideMasks(cells);
        }
        return new BlockObject(cells);
    }
}
