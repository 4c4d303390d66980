// Stand-in for the block physics extension library: written from this project's calls.
package com.simsilica.ext.mblock;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Functions from "name.type" shape names to cell arrays; each returns null
 *  for names it does not handle.
 */
public class CellArrayFunctions {

    static Logger log = LoggerFactory.getLogger(CellArrayFunctions.class);

    private CellArrayFunctions() {
    }

    /**
     *  Asks the functions in order; the first non-null result wins.
     */
    @SafeVarargs
    public static Function<String, CellArray> chain( Function<String, CellArray>... functions ) {
        return name -> {
            for( Function<String, CellArray> f : functions ) {
                CellArray result = f.apply(name);
                if( result != null ) {
                    return result;
                }
            }
            return null;
        };
    }

    /**
     *  Loads "blocks" names from the classpath resource of that name (a
     *  leading '/' is added when missing); null when there is no such resource.
     */
    public static Function<String, CellArray> blocksResource() {
        return name -> {
            if( !name.endsWith(".blocks") ) {
                return null;
            }
            String path = name.startsWith("/") ? name : "/" + name;
            if( CellArrayFunctions.class.getResource(path) == null ) {
                return null;
            }
            try {
                return BlocksFileFormat.readBlocks(path, true).cells;
            } catch( IOException e ) {
                log.warn("Error reading blocks:" + path, e);
                return null;
            }
        };
    }

    /**
     *  Loads "ca" names ("id.ca", or "c_id.ca" for carved shapes) from the
     *  storage.
     */
    public static Function<String, CellArray> cellArrayStorage( Function<CellArrayId, CellArray> storage ) {
        return name -> {
            if( !name.endsWith(".ca") ) {
                return null;
            }
            String id = name.substring(0, name.length() - 3);
            if( id.startsWith("c_") ) {
                id = id.substring(2);
            }
            CellArrayId arrayId;
            try {
                arrayId = CellArrayId.fromString(id);
            } catch( NumberFormatException e ) {
                return null;
            }
            return storage.apply(arrayId);
        };
    }

    /**
     *  Calls the function at most once per name and keeps the result (null too).
     */
    public static Function<String, CellArray> singletonCache( Function<String, CellArray> function ) {
        Map<String, Optional<CellArray>> cache = new ConcurrentHashMap<>();
        return name -> cache.computeIfAbsent(name, n -> Optional.ofNullable(function.apply(n))).orElse(null);
    }
}
