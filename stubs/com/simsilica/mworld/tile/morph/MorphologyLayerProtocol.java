// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile.morph;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;

/**
 * Writes a morphology layer: tile id, then each morphology as its class name and
 * the data written by the protocol registered for its class. Morphology of a class
 * without a protocol is left out with a warning.
 */
public class MorphologyLayerProtocol implements ObjectProtocol<MorphologyLayer> {

    static Logger log = LoggerFactory.getLogger(MorphologyLayerProtocol.class);

    private final Map<String, ObjectProtocol<?>> protocols = new ConcurrentHashMap<>();

    public <T> void registerProtocol( Class<T> type, ObjectProtocol<T> protocol ) {
        protocols.put(type.getName(), protocol);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write( MorphologyLayer layer, BitOutputStream out ) throws IOException {
        out.writeLongBits(layer.getTileId().getId(), 64);
        int count = 0;
        for( Morphology m : layer.getMorphology() ) {
            if( protocols.containsKey(m.getClass().getName()) ) {
                count++;
            } else {
                log.warn("No protocol for:" + m.getClass() + ", not saving:" + m);
            }
        }
        out.writeBits(count, 32);
        for( Morphology m : layer.getMorphology() ) {
            ObjectProtocol<Object> protocol = (ObjectProtocol<Object>)protocols.get(m.getClass().getName());
            if( protocol == null ) {
                continue;
            }
            byte[] name = m.getClass().getName().getBytes(StandardCharsets.UTF_8);
            out.writeBits(name.length, 16);
            for( byte b : name ) {
                out.writeBits(b, 8);
            }
            protocol.write(m, out);
        }
    }

    @Override
    public MorphologyLayer read( BitInputStream in ) throws IOException {
        MorphologyLayer result = new MorphologyLayer(new TileId(in.readLongBits(64)));
        int count = in.readBits(32);
        for( int i = 0; i < count; i++ ) {
            byte[] name = new byte[in.readBits(16)];
            for( int j = 0; j < name.length; j++ ) {
                name[j] = (byte)in.readBits(8);
            }
            String type = new String(name, StandardCharsets.UTF_8);
            ObjectProtocol<?> protocol = protocols.get(type);
            if( protocol == null ) {
                throw new IOException("No protocol registered for morphology type:" + type);
            }
            result.getMorphology().add((Morphology)protocol.read(in));
        }
        return result;
    }
}
