// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fluid set: the fluid type names by index (slot 0 is no fluid).
 *
 * The file is plain UTF-8 text, one fluid name a line from index 1, "-" for an
 * empty slot. Lines starting with '#' are comments.
 */
public class FluidTypeData implements UpdateableData<FluidTypeData> {

    static Logger log = LoggerFactory.getLogger(FluidTypeData.class);

    public String[] types;

    public FluidTypeData( String[] types ) {
        this.types = types;
    }

    /**
     * Appends the newer data's names that this set does not have yet.
     */
    @Override
    public boolean update( FluidTypeData newer ) {
        List<String> list = new ArrayList<>(Arrays.asList(types));
        boolean changed = false;
        for( String name : newer.types ) {
            if( name != null && !list.contains(name) ) {
                log.info("New fluid:" + name);
                list.add(name);
                changed = true;
            }
        }
        types = list.toArray(new String[0]);
        return changed;
    }

    /**
     * Returns null if there is no such resource.
     */
    public static FluidTypeData load( String resource ) throws IOException {
        URL u = FluidTypeData.class.getResource(resource);
        if( u == null ) {
            return null;
        }
        try( InputStream in = u.openStream() ) {
            return read(in);
        }
    }

    /**
     * Returns null if there is no such file.
     */
    public static FluidTypeData load( File f ) throws IOException {
        if( !f.exists() ) {
            return null;
        }
        try( InputStream in = new FileInputStream(f) ) {
            return read(in);
        }
    }

    private static FluidTypeData read( InputStream in ) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> list = new ArrayList<>();
        list.add(null);
        String line;
        while( (line = reader.readLine()) != null ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            list.add("-".equals(line) ? null : line);
        }
        return new FluidTypeData(list.toArray(new String[0]));
    }

    public static void store( FluidTypeData data, File f ) throws IOException {
        try( PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f),
                                                                      StandardCharsets.UTF_8)) ) {
            out.println("# Fluid set: one fluid name a line from index 1.");
            for( int i = 1; i < data.types.length; i++ ) {
                out.println(data.types[i] == null ? "-" : data.types[i]);
            }
            if( out.checkError() ) {
                throw new IOException("Error writing:" + f);
            }
        }
    }

    public void writeIndex( File f ) throws IOException {
        try( PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f),
                                                                      StandardCharsets.UTF_8)) ) {
            out.println("# Generated:" + String.format("%1$tF %1$tT", new Date()));
            for( int i = 0; i < types.length; i++ ) {
                if( types[i] != null ) {
                    out.println("[" + i + "] " + types[i]);
                }
            }
            if( out.checkError() ) {
                throw new IOException("Error writing:" + f);
            }
        }
    }
}
