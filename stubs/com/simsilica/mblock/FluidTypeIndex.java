// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock;

import com.simsilica.mblock.io.FluidTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide table of fluid types. A fluid's index is the type value kept in
 * fluid cells (see FluidUtils); slot 0 is no fluid.
 */
public class FluidTypeIndex {

    static Logger log = LoggerFactory.getLogger(FluidTypeIndex.class);

    private static volatile String[] types = new String[0];

    private FluidTypeIndex() {
    }

    public static synchronized void initialize( FluidTypeData data ) {
        log.info("initialize(size:" + data.types.length + ")");
        types = data.types.clone();
    }

    public static synchronized void reset() {
        types = new String[0];
    }
}
