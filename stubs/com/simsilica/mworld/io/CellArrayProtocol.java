// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.io;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mblock.CellArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compact form of a CellArray: an 8-bit version, the three sizes (16 bits each),
 * a palette of the distinct cell values (32-bit count, 32-bit values, in order of
 * first use), then runs of equal cells in y, z, x order (x fastest). A run is the
 * palette index (as many bits as the palette needs, none for one value) and its
 * length - 1 as a 5-bit bit count followed by that many bits. The whole is gzipped.
 */
public class CellArrayProtocol implements ObjectProtocol<CellArray> {

    private static final int VERSION = 0;
    private static final int SIZE_BITS = 16;
    private static final int LENGTH_COUNT_BITS = 5;

    private static final CellArrayProtocol instance = new CellArrayProtocol();

    /**
     * Returns null for null.
     */
    public static byte[] toBytes( CellArray cells ) {
        if( cells == null ) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( BitOutputStream out = new BitOutputStream(new GZIPOutputStream(bytes)) ) {
            instance.write(cells, out);
        } catch( IOException e ) {
            throw new RuntimeException("Error writing cells:" + cells, e);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns null for null.
     */
    public static CellArray fromBytes( byte[] bytes ) {
        if( bytes == null ) {
            return null;
        }
        try( BitInputStream in = new BitInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes))) ) {
            return instance.read(in);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading cells", e);
        }
    }

    private static int bitsFor( int maxValue ) {
        return 32 - Integer.numberOfLeadingZeros(maxValue);
    }

    @Override
    public void write( CellArray cells, BitOutputStream out ) throws IOException {
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        int max = (1 << SIZE_BITS) - 1;
        if( sx > max || sy > max || sz > max ) {
            throw new IOException("Cell array too large:" + cells);
        }
        out.writeBits(VERSION, 8);
        out.writeBits(sx, SIZE_BITS);
        out.writeBits(sy, SIZE_BITS);
        out.writeBits(sz, SIZE_BITS);

        Map<Integer, Integer> palette = new LinkedHashMap<>();
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    palette.putIfAbsent(cells.getCell(x, y, z), palette.size());
                }
            }
        }
        out.writeBits(palette.size(), 32);
        for( int value : palette.keySet() ) {
            out.writeBits(value, 32);
        }
        int indexBits = bitsFor(palette.size() - 1);

        int run = 0;
        int runValue = 0;
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int value = cells.getCell(x, y, z);
                    if( run > 0 && value != runValue ) {
                        writeRun(out, palette.get(runValue), indexBits, run);
                        run = 0;
                    }
                    runValue = value;
                    run++;
                }
            }
        }
        if( run > 0 ) {
            writeRun(out, palette.get(runValue), indexBits, run);
        }
    }

    private void writeRun( BitOutputStream out, int index, int indexBits, int length ) throws IOException {
        out.writeBits(index, indexBits);
        int lengthBits = bitsFor(length - 1);
        out.writeBits(lengthBits, LENGTH_COUNT_BITS);
        out.writeBits(length - 1, lengthBits);
    }

    @Override
    public CellArray read( BitInputStream in ) throws IOException {
        int version = in.readBits(8);
        if( version != VERSION ) {
            throw new IOException("Unknown cell array version:" + version);
        }
        int sx = in.readBits(SIZE_BITS);
        int sy = in.readBits(SIZE_BITS);
        int sz = in.readBits(SIZE_BITS);
        CellArray cells = new CellArray(sx, sy, sz);

        int paletteSize = in.readBits(32);
        int total = sx * sy * sz;
        if( paletteSize < 0 || paletteSize > total ) {
            throw new IOException("Bad palette size:" + paletteSize);
        }
        int[] palette = new int[paletteSize];
        for( int i = 0; i < paletteSize; i++ ) {
            palette[i] = in.readBits(32);
        }
        int indexBits = bitsFor(paletteSize - 1);

        int x = 0;
        int y = 0;
        int z = 0;
        int done = 0;
        while( done < total ) {
            int index = in.readBits(indexBits);
            int length = in.readBits(in.readBits(LENGTH_COUNT_BITS)) + 1;
            if( index >= paletteSize || length > total - done ) {
                throw new IOException("Bad run, index:" + index + " length:" + length);
            }
            int value = palette[index];
            for( int i = 0; i < length; i++ ) {
                cells.setCell(x, y, z, value);
                if( ++x == sx ) {
                    x = 0;
                    if( ++z == sz ) {
                        z = 0;
                        y++;
                    }
                }
            }
            done += length;
        }
        return cells;
    }
}
