// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.io;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.Substance;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A block set: the block types by index (slot 0 is empty) and the index of the type
 * that stands for a bad block.
 *
 * The file is plain UTF-8 text. Each type line gives the next index, starting at 1:
 * "base:shape" followed by "substance=amount" parts, or "-" for an empty slot.
 * "@bad base:shape" names the bad type. Lines starting with '#' are comments.
 */
public class BlockTypeData implements UpdateableData<BlockTypeData> {

    static Logger log = LoggerFactory.getLogger(BlockTypeData.class);

    public BlockType[] types;
    public int badTypeIndex;

    public BlockTypeData( BlockType[] types, int badTypeIndex ) {
        this.types = types;
        this.badTypeIndex = badTypeIndex;
    }

    /**
     * Merges by name: changed types are replaced in their slot, new types are
     * appended, and the bad type follows the newer data's bad type name.
     */
    @Override
    public boolean update( BlockTypeData newer ) {
        boolean changed = false;
        List<BlockType> list = new ArrayList<>(Arrays.asList(types));
        Map<BlockName, Integer> index = new HashMap<>();
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get(i) != null ) {
                index.put(list.get(i).getName(), i);
            }
        }
        for( BlockType type : newer.types ) {
            if( type == null ) {
                continue;
            }
            Integer i = index.get(type.getName());
            if( i == null ) {
                log.info("New type:" + type.getName());
                index.put(type.getName(), list.size());
                list.add(type);
                changed = true;
            } else if( !Objects.equals(list.get(i), type) ) {
                log.info("Replacing:" + type.getName());
                list.set(i, type);
                changed = true;
            }
        }
        BlockType bad = newer.badTypeIndex >= 0 && newer.badTypeIndex < newer.types.length
                        ? newer.types[newer.badTypeIndex] : null;
        if( bad != null ) {
            int i = index.get(bad.getName());
            if( i != badTypeIndex ) {
                log.info("Updating bad type index:" + badTypeIndex + " -> " + i);
                badTypeIndex = i;
                changed = true;
            }
        }
        types = list.toArray(new BlockType[0]);
        return changed;
    }

    /**
     * Returns null if there is no such resource.
     */
    public static BlockTypeData load( String resource ) throws IOException {
        URL u = BlockTypeData.class.getResource(resource);
        if( u == null ) {
            return null;
        }
        try( InputStream in = u.openStream() ) {
            return read(in, resource);
        }
    }

    /**
     * Returns null if there is no such file.
     */
    public static BlockTypeData load( File f ) throws IOException {
        if( !f.exists() ) {
            return null;
        }
        try( InputStream in = new FileInputStream(f) ) {
            return read(in, f.toString());
        }
    }

    private static BlockTypeData read( InputStream in, String source ) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<BlockType> list = new ArrayList<>();
        list.add(null);
        String badName = null;
        String line;
        int lineNumber = 0;
        while( (line = reader.readLine()) != null ) {
            lineNumber++;
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if( "@bad".equals(parts[0]) && parts.length == 2 ) {
                badName = parts[1];
                continue;
            }
            if( "-".equals(parts[0]) ) {
                list.add(null);
                continue;
            }
            BlockName name = parseName(parts[0], source, lineNumber);
            Substance[] substances = new Substance[parts.length - 1];
            for( int i = 1; i < parts.length; i++ ) {
                int split = parts[i].indexOf('=');
                if( split <= 0 ) {
                    throw new IOException(source + ":" + lineNumber + " bad substance:" + parts[i]);
                }
                try {
                    substances[i - 1] = new Substance(parts[i].substring(0, split),
                                                      Double.parseDouble(parts[i].substring(split + 1)));
                } catch( NumberFormatException e ) {
                    throw new IOException(source + ":" + lineNumber + " bad amount:" + parts[i], e);
                }
            }
            list.add(new BlockType(name, substances));
        }
        int bad = 0;
        if( badName != null ) {
            BlockName name = parseName(badName, source, 0);
            for( int i = 0; i < list.size(); i++ ) {
                if( list.get(i) != null && list.get(i).getName().equals(name) ) {
                    bad = i;
                }
            }
            if( bad == 0 ) {
                throw new IOException(source + ": bad type not in the set:" + badName);
            }
        }
        return new BlockTypeData(list.toArray(new BlockType[0]), bad);
    }

    private static BlockName parseName( String s, String source, int lineNumber ) throws IOException {
        int split = s.indexOf(':');
        if( split <= 0 || split == s.length() - 1 ) {
            throw new IOException(source + ":" + lineNumber + " block name is not base:shape:" + s);
        }
        return new BlockName(s.substring(0, split), s.substring(split + 1));
    }

    public static void store( BlockTypeData data, File f ) throws IOException {
        try( PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f),
                                                                      StandardCharsets.UTF_8)) ) {
            out.println("# Block set: one type a line from index 1, base:shape then substance=amount parts.");
            BlockType bad = data.badTypeIndex > 0 && data.badTypeIndex < data.types.length
                            ? data.types[data.badTypeIndex] : null;
            if( bad != null ) {
                out.println("@bad " + bad.getName());
            }
            for( int i = 1; i < data.types.length; i++ ) {
                BlockType type = data.types[i];
                if( type == null ) {
                    out.println("-");
                    continue;
                }
                StringBuilder sb = new StringBuilder(type.getName().toString());
                if( type.getSubstances() != null ) {
                    for( Substance s : type.getSubstances() ) {
                        sb.append(' ').append(s.getName().getName()).append('=').append(s.getAmount());
                    }
                }
                out.println(sb);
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
                    out.println("[" + i + "] " + types[i].getName());
                }
            }
            if( out.checkError() ) {
                throw new IOException("Error writing:" + f);
            }
        }
    }
}
