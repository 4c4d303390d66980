/*
 * Packs a shape into the upper 16 bits and a fabric into the lower 16; shape 3, fabric 5 gives
 * 0x00030005, and both halves read back.
 */
package zenratia.fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricUtils {
    static Logger log = LoggerFactory.getLogger(FabricUtils.class);

    public static int toCell( int shape, int fabric ) {
        return shape << 16 | (fabric & 0xFFFF); 
    }

    public static int toShape( int value ) {
        return (value >> 16) & 0xFFFF;
    }

    public static int toFabric( int value ) {
        return value & 0xFFFF; 
    }
}
