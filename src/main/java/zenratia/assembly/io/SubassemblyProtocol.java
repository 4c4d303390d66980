/*
 * Serializes a Subassembly tree, including Joint nodes, to a bit-packed stream and reads it back;
 * the static byte-array helpers wrap that stream in gzip. Writing emits an 8-bit version and then
 * walks the tree depth first. Each node writes a type tag, name, shape name, location,
 * orientation, scale, mass, child count, its children, and finally the joint fields if it is a
 * Joint. Reading consumes fields in exactly that order, so a change to one side must be matched on
 * the other. Strings go through a per-stream table shared by the whole tree, preloaded with the
 * same defaults on both sides: a string's first occurrence carries its index and bytes, and later
 * occurrences carry only the index.
 */
package zenratia.assembly.io;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import zenratia.assembly.Joint;
import zenratia.assembly.Subassembly;
import zenratia.assembly.TargetName;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Reads and writes Subassembly data in a compact, bit-packed form.
 *
 */
public class SubassemblyProtocol implements ObjectProtocol<Subassembly> {

    static Logger log = LoggerFactory.getLogger(SubassemblyProtocol.class);
 
    // The maximum unique strings that can be written with these settings
    // is currently 2048 - 2 or 2046.  :/
    private static final int STRING_INDEX_BITS = 12;
    /**
     * Works out to 2^11 - 2 = 2046, so new indexes stay below the sign bit; 2047, one past this,
     * marks a string that did not fit in the table.
     */
    private static final int MAX_STRING_INDEX = (int)Math.pow(2, STRING_INDEX_BITS-1) - 2;
    /**
     * Bit 11 of a 12-bit index; when it is set on read, the index is treated as negative.
     */
    private static final int STRING_INDEX_SIGN_BIT = 0x800;
    /**
     * ORing this into a 12-bit value with bit 11 set fills bits 12 through 31, so 0xFFF becomes -1
     * and 0xFF4 becomes -12.
     */
    private static final int STRING_INDEX_NEG_MASK = 0xfffff000;
    
    // The maximum size of any string is 4095 bytes.
    private static final int STRING_BITS = 12;
    /**
     * 2^12 - 1 = 4095, the largest byte length the 12-bit length field can hold.
     */
    private static final int MAX_STRING_SIZE = (int)Math.pow(2, STRING_BITS) - 1;

    private static final int FLAG_BITS = 8;
    /**
     * 255; flags with any bit outside this mask, including negative values, are rejected on write.
     */
    private static final int FLAG_MASK = (int)Math.pow(2, FLAG_BITS) - 1;

    private static final int ADD_ON_BITS = 8;
    /**
     * 255 add-ons per shape name, the most the 8-bit count can hold.
     */
    private static final int MAX_ADD_ONS = (int)Math.pow(2, ADD_ON_BITS) - 1;
    
    // Number of bits used for child counts
    private static final int CHILD_BITS = 10;
    /**
     * 1023 children per node, the most the 10-bit count can hold.
     */
    private static final int MAX_CHILDREN = (int)Math.pow(2, CHILD_BITS) - 1;

    // Bits used to encode locations in blocks, including the sign bit
    private static final int LOC_SCALE = 10000;
    /**
     * With bit 19 as the sign, stored values range from -524288 to 524287, so a coordinate must
     * lie between -52.4288 and 52.4287.
     */
    private static final int LOC_BITS = 20;

    // Bits used to encode quaternions in blocks + 1 sign bit should be 15
    private static final int ROT_SCALE = 10000;
    /**
     * Signed range -16384 to 16383 at scale 10000, about -1.6384 to 1.6383, which covers
     * components in the range -1 to 1.
     */
    private static final int ROT_BITS = 15;
    
    // Scale should always be positive
    private static final int SCALE_SCALE = 10000;
    /**
     * Written unsigned, so scale is limited to 0 through 3.2767.
     */
    private static final int SCALE_BITS = 15;
    
    private static final int MASS_SCALE = 100;
    /**
     * Written unsigned, so mass ranges from 0 through 163.83 in steps of 0.01.
     */
    private static final int MASS_BITS = 14;
    
    // 0 to 10.23 seconds
    private static final int DURATION_SCALE = 100;
    /**
     * 1023 / 100 gives the 10.23 second ceiling.
     */
    private static final int DURATION_BITS = 10;
    
    // All streams are prefixed with the protocol
    // version for future compatibility options.
    private int version = 0;
    
    // The base defaults, if any, that are known ahead of
    // time on both sides of a version-0 stream.  
    // These are stored in negative indexes and the normal
    // knownStrings are stored at positive indexes. 
    private static final Map<String, Integer> VERSION_0_DEFAULTS = new HashMap<>();
    private static final Map<Integer, String> VERSION_0_REV_DEFAULTS = new HashMap<>();
    static {
        // Indexes are handed out in put order, -1 down to -12, so reordering or inserting entries
        // changes what each index means for streams already written.
        int index = -1;
        
        // The first element is the null string
        VERSION_0_DEFAULTS.put(null, index--);

        // Next we have the node type names
        VERSION_0_DEFAULTS.put("assembly", index--);
        VERSION_0_DEFAULTS.put("blocks", index--);
        VERSION_0_DEFAULTS.put("ca", index--);
        VERSION_0_DEFAULTS.put("limb", index--);
        
        // Finally we have the verb/state commonly used
        VERSION_0_DEFAULTS.put("Open", index--);
        VERSION_0_DEFAULTS.put("Close", index--);
        VERSION_0_DEFAULTS.put("Closed", index--);
        VERSION_0_DEFAULTS.put("Lock", index--);
        VERSION_0_DEFAULTS.put("Locked", index--);
        VERSION_0_DEFAULTS.put("Unlock", index--);
        VERSION_0_DEFAULTS.put("Unlocked", index--);
 
        // Inverts the map for the reader; the null key becomes a -1 entry whose value is null.
        for( Map.Entry<String, Integer> e : VERSION_0_DEFAULTS.entrySet() ) {
            VERSION_0_REV_DEFAULTS.put(e.getValue(), e.getKey());
        }
   } 
    
    /**
     * Always 0 here; write emits it as the leading 8 bits of every stream.
     */
    public int getProtocolVersion() {
        return version;
    }

    /**
     * Uses a fresh protocol instance per call and rethrows any IOException unchecked.
     */
    public static byte[] toBytes( Subassembly data ) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try( BitOutputStream out = new BitOutputStream( new GZIPOutputStream(bOut) ) ) {
            new SubassemblyProtocol().write(data, out);
        } catch( IOException e ) {
            throw new RuntimeException( "Error converting subassembly to bytes", e );
        }
        // Read only after the try block has closed the bit stream that wraps the gzip stream.
        return bOut.toByteArray();
    }

    /**
     * Expects the layout toBytes produces, a gzip stream around a versioned bit stream;
     * IOExceptions, such as those raised for malformed gzip data, are rethrown unchecked.
     */
    public static Subassembly fromBytes( byte[] array ) {
        ByteArrayInputStream bIn = new ByteArrayInputStream(array);
        try( BitInputStream in = new BitInputStream( new GZIPInputStream(bIn) ) ) {
            return new SubassemblyProtocol().read(in);
        } catch( IOException e ) {
            throw new RuntimeException( "Error converting bytes to subassembly", e );
        }
    }
        
    @Override
    public void write( Subassembly data, BitOutputStream out ) throws IOException {
        // Version number
        out.writeBits( version, 8 );
        
        // Copying leaves the static map unmodified, and each stream starts with the same 12
        // entries that read preloads.
        Map<String, Integer> stringIndex = new HashMap<>(VERSION_0_DEFAULTS);
        
        writeData( data, stringIndex, out );        
    }
 
    /**
     * Writes a 12-bit index, followed by a 12-bit UTF-8 byte length and the bytes when the string
     * is new to this stream. Null always hits the preloaded -1 entry, so it is never written
     * inline.
     */
    protected void writeString( String s, Map<String, Integer> stringIndex, BitOutputStream out )
                                                                throws IOException {
        // Find or create an index for the string and write that
        Integer index = stringIndex.get(s);
        boolean writeString = false;
        if( index == null ) {
            writeString = true;
            // With the 12 defaults already present, new strings take indexes 12 through 2045; once
            // the table holds 2046 entries, each later new string is sent inline every time under
            // index 2047.
            if( stringIndex.size() >= MAX_STRING_INDEX ) {
                log.warn("Max string index exceeded.");
                // Set the max string index to one past the max allowed
                // so that we can indicate this. 
                index = MAX_STRING_INDEX + 1;
            } else {
                // Each new entry takes the current map size as its index; the reader assigns the
                // same index when it first meets the inline bytes, because it reads strings in the
                // same order.
                index = stringIndex.size();
                stringIndex.put(s, index);
            }
        }
        // Negative default indexes go out as their low 12 bits and are recovered by sign extension
        // in readString.
        out.writeBits( index, STRING_INDEX_BITS );
        
        if( writeString ) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            // The limit applies to the encoded byte count, so a string with multibyte characters
            // can fail with fewer than 4095 characters.
            if( bytes.length > MAX_STRING_SIZE ) {
                throw new IllegalArgumentException( "String exceeds maximum size(" + MAX_STRING_SIZE + "):" + s );
            }
            out.writeBits( bytes.length, STRING_BITS );
            for( byte b : bytes ) {
                out.writeBits( b, 8 );
            }
        }                
    }
    
    /**
     * Reverses writeString: a known index returns the cached string; otherwise the inline length
     * and bytes follow, and the result is cached under that index.
     */
    protected String readString( Map<Integer, String> stringIndex, BitInputStream in )
                                                                throws IOException {

        int index = in.readBits(STRING_INDEX_BITS);
        // Example: the bits 0xFFE have bit 11 set and become -2, the index of "assembly".
        if( (index & STRING_INDEX_SIGN_BIT) != 0 ) {
            // Sign extend it
            index = STRING_INDEX_NEG_MASK | index;
        }
        // Uses containsKey rather than a null check on get, because index -1 is present and maps
        // to null.
        if( stringIndex.containsKey(index) ) {
            return stringIndex.get(index);
        }
        
        int length = in.readBits(STRING_BITS);
        

        byte[] bytes = new byte[length];
        for( int i = 0; i < bytes.length; i++ ) {
            // The cast keeps the low 8 bits read, restoring the signed byte value that writeString
            // wrote.
            bytes[i] = (byte)in.readBits(8);
        }
        String result = new String(bytes, StandardCharsets.UTF_8);
        // The overflow index always carries its string inline and is never cached
        if( index != MAX_STRING_INDEX + 1 ) {
            stringIndex.put(index, result);
        }
        return result;        
    }
    
    /**
     * Layout is a presence bit, the type and name strings, 8 flag bits, a presence bit for the
     * add-on list, then an 8-bit count and each add-on written recursively.
     */
    protected void writeShapeName( ShapeName name, Map<String, Integer> stringIndex, BitOutputStream out )
                                                                throws IOException {
        if( name == null ) {
            out.writeBits( 0, 1 );
            return;
        }
        out.writeBits( 1, 1 );                
        
        writeString(name.getType(), stringIndex, out);
        writeString(name.getName(), stringIndex, out);
        
        int flags = name.getFlags();
        if( (flags & FLAG_MASK) != flags ) {             
            throw new IllegalArgumentException( "Flags 0b" + Integer.toBinaryString(flags) + " exceeds 8 bits." );
        }
        out.writeBits( flags, FLAG_BITS );

        List<ShapeName> addOns = name.getAddOns();
        // This bit tells a null list from an empty one, so the reader returns whichever was
        // written.
        if( addOns == null ) {
            out.writeBits( 0, 1 );
            return;
        }
        out.writeBits( 1, 1 );                
        if( addOns.size() > MAX_ADD_ONS ) {
            throw new IllegalArgumentException( "Number of add-ons (" + addOns.size() + ") exceeds max size:" + MAX_ADD_ONS );
        }
        out.writeBits( addOns.size(), ADD_ON_BITS );
        for( ShapeName child : addOns ) {
            writeShapeName(child, stringIndex, out);
        }       
    }
    
    /**
     * Reads fields in the order writeShapeName writes them; add-ons are read recursively, and any
     * of them may come back null.
     */
    protected ShapeName readShapeName( Map<Integer, String> stringIndex, BitInputStream in )
                                                                throws IOException {
        int nullFlag = in.readBits(1);
        if( nullFlag == 0 ) {
            return null;
        }
        String type = readString(stringIndex, in);
        String name = readString(stringIndex, in);
        int flags = in.readBits(FLAG_BITS);
        nullFlag = in.readBits(1);
        List<ShapeName> addOns;
        if( nullFlag == 0 ) {
            addOns = null;
        } else {
            addOns = new ArrayList<>();
            int count = in.readBits(ADD_ON_BITS);
            for( int i = 0; i < count; i++ ) {
                addOns.add( readShapeName(stringIndex, in) );
            }            
        }
        return new ShapeName( type, name, flags, addOns );
    }
    
    /**
     * A presence bit followed by the verb and state strings; a null verb or state is sent as the
     * -1 default index.
     */
    protected void writeTargetName( TargetName name, Map<String, Integer> stringIndex, BitOutputStream out )
                                                                throws IOException {
        if( name == null ) {
            out.writeBits( 0, 1 );
            return;
        }
        out.writeBits( 1, 1 );
        
        writeString(name.getVerb(), stringIndex, out);
        writeString(name.getState(), stringIndex, out);
    }
    
    protected TargetName readTargetName( Map<Integer, String> stringIndex, BitInputStream in )
                                                                throws IOException {
        int nullFlag = in.readBits(1);
        if( nullFlag == 0 ) {
            return null;
        }
        String verb = readString(stringIndex, in);
        String state = readString(stringIndex, in);
        return new TargetName( verb, state ); 
    }
    
    /**
     * Scales, rounds and stores an unsigned fixed-point value. Example with mass scale 100 and 14
     * bits: 12.5 becomes 1250 and is written; 200.0 becomes 20000, which sets bits above bit 13
     * and is rejected, as is any negative value.
     */
    protected void writeDouble( double d, double scale, int bits, BitOutputStream out ) throws IOException {
        long val = Math.round(d * scale);
        long mask = ~((1L << bits) - 1);
        if( (val & mask) != 0 ) {
            throw new IllegalArgumentException( "Value (" + d + ") exceeds allowed scale:" + scale + " and bits:" + bits );
        }
        out.writeLongBits(val, bits);
    }
    
    protected double readDouble( double scale, int bits, BitInputStream in ) throws IOException {
        // Returns the rounded value, for example 1250 / 100 = 12.5, which need not equal the
        // double that was written.
        long val = in.readLongBits(bits);
        return val / scale;
    }

    /**
     * Two's-complement fixed point in the given bit count: the bits from the sign bit upward must
     * be all zero for a positive value or all one for a negative one. Example with location scale
     * 10000 and 20 bits: -1.5 becomes -15000, whose bits from 19 upward are all set, so it is
     * accepted.
     */
    protected void writeSignedDouble( double d, double scale, int bits, BitOutputStream out ) throws IOException {
        long val = Math.round(d * scale);
        long mask = ~((1L << (bits-1)) - 1);
        if( (val & mask) != 0 ) {
            // A non-negative value with any bit at or above the sign bit set is too large for the
            // field.
            if( d >= 0 ) {
                throw new IllegalArgumentException( "Value (" + d + ") exceeds allowed scale:" + scale + " and bits:" + bits );
            }
            // See if it's all 1s from the sign bit over
            if( d < 0 && (val & mask) != mask ) {
                throw new IllegalArgumentException( "Value (" + d + ") exceeds allowed scale:" + scale + " and bits:" + bits );
            }
        }
        
        out.writeLongBits(val, bits);
    }
    
    /**
     * Bit bits-1 is the sign, and when it is set the mask extends it across the long. Example: 20
     * bits reading 1033576 (2^20 - 15000) have bit 19 set and become -15000, giving -1.5.
     */
    protected double readSignedDouble( double scale, int bits, BitInputStream in ) throws IOException {
        long val = in.readLongBits(bits);        
        long mask = ~((1L << (bits-1)) - 1);        
        if( (val & mask) != 0 ) {
            // We have a negative number and it needs to 
            // have 1s filled in over the entire long
            val |= mask;
        }
        return val / scale;
    }

    /**
     * A presence bit, then x, y and z, each as a signed fixed-point value with the same scale and
     * bit count.
     */
    protected void writeVec3d( Vec3d v, double scale, int bits, BitOutputStream out ) throws IOException {
        if( v == null ) {
            out.writeBits( 0, 1 );
            return;
        }
        out.writeBits( 1, 1 );                
        
        writeSignedDouble( v.x, scale, bits, out );
        writeSignedDouble( v.y, scale, bits, out );
        writeSignedDouble( v.z, scale, bits, out );
    }
    
    protected Vec3d readVec3d( double scale, int bits, BitInputStream in ) throws IOException {
        int nullFlag = in.readBits(1);
        if( nullFlag == 0 ) {
            return null;
        }
        double x = readSignedDouble( scale, bits, in );
        double y = readSignedDouble( scale, bits, in );
        double z = readSignedDouble( scale, bits, in );
        return new Vec3d(x, y, z);
    }
    
    /**
     * Components are written as get(0) through get(3), and readQuatd passes them in that order to
     * the x, y, z, w constructor.
     */
    protected void writeQuatd( Quatd q, double scale, int bits, BitOutputStream out ) throws IOException {
        if( q == null ) {
            out.writeBits( 0, 1 );
            return;
        }
        out.writeBits( 1, 1 );                
        
        writeSignedDouble( q.get(0), scale, bits, out );
        writeSignedDouble( q.get(1), scale, bits, out );
        writeSignedDouble( q.get(2), scale, bits, out );
        writeSignedDouble( q.get(3), scale, bits, out );
    }
    
    protected Quatd readQuatd( double scale, int bits, BitInputStream in ) throws IOException {
        int nullFlag = in.readBits(1);
        if( nullFlag == 0 ) {
            return null;
        }
        double x = readSignedDouble( scale, bits, in );
        double y = readSignedDouble( scale, bits, in );
        double z = readSignedDouble( scale, bits, in );
        double w = readSignedDouble( scale, bits, in );
        return new Quatd(x, y, z, w);
    }
    
    /**
     * Rejects null nodes, including null children, since each child also passes through this
     * method.
     */
    protected void writeData( Subassembly data, Map<String, Integer> stringIndex, BitOutputStream out ) throws IOException {
        if( data == null ) {
            throw new IllegalArgumentException("Writing null Subassemblies is not supported.");
        }
        // Two bits are reserved though only 0 and 1 are written; the reader builds a Joint for any
        // nonzero tag.
        int typeBits = 2;
        if( data instanceof Joint ) {
            out.writeBits(1, typeBits);
        } else {
            out.writeBits(0, typeBits);
        }
        
        writeString(data.getName(), stringIndex, out);
        writeShapeName(data.getShapeName(), stringIndex, out);
        
        // location must have bits reserved for the sign.
        writeVec3d(data.getLocation(), LOC_SCALE, LOC_BITS, out);
        writeQuatd(data.getOrientation(), ROT_SCALE, ROT_BITS, out);
        writeDouble(data.getScale(), SCALE_SCALE, SCALE_BITS, out); 
        writeDouble(data.getMass(), MASS_SCALE, MASS_BITS, out);
        
        // The count written must equal the number of children the loop below visits, since the
        // reader reads exactly this many subtrees.
        if( data.getChildCount() > MAX_CHILDREN ) {
            throw new IllegalArgumentException( "Child count (" + data.getChildCount()
                                                                    + ") exceeds max size:" + MAX_CHILDREN );
        }
        out.writeBits( data.getChildCount(), CHILD_BITS );
        // Children are written depth first, so each child's whole subtree sits between this node's
        // count and its joint fields.
        for( Subassembly child : data ) {
            writeData(child, stringIndex, out);
        }
        
        // Joint fields come last, after every child, which is where readData looks for them.
        if( data instanceof Joint ) {
            writeJointData( (Joint)data, stringIndex, out );
        }
    }
    
    /**
     * Writes the resting and target states, target location and orientation, and a duration from 0
     * to 10.23 seconds.
     */
    protected void writeJointData( Joint data, Map<String, Integer> stringIndex, BitOutputStream out ) throws IOException {
        writeTargetName(data.getRestingState(), stringIndex, out);
        writeTargetName(data.getTargetState(), stringIndex, out);
        
        // location must have bits reserved for the sign.
        writeVec3d(data.getTargetLocation(), LOC_SCALE, LOC_BITS, out);
        writeQuatd(data.getTargetOrientation(), ROT_SCALE, ROT_BITS, out);
        writeDouble(data.getDuration(), DURATION_SCALE, DURATION_BITS, out);
    }

    /**
     * Picks the node class from the type tag, then fills fields in the order writeData emitted
     * them and appends children as they are read recursively.
     */
    protected Subassembly readData( Map<Integer, String> stringIndex, BitInputStream in ) throws IOException {
        int typeBits = 2;
        int type = in.readBits(typeBits);
        Subassembly result;
        if( type == 0 ) {
            result = new Subassembly();
        } else {
            result = new Joint();
        }
        
        result.setName(readString(stringIndex, in));
        result.setShapeName(readShapeName(stringIndex, in));
        
        result.setLocation(readVec3d(LOC_SCALE, LOC_BITS, in));
        result.setOrientation(readQuatd(ROT_SCALE, ROT_BITS, in));
        result.setScale(readDouble(SCALE_SCALE, SCALE_BITS, in)); 
        result.setMass(readDouble(MASS_SCALE, MASS_BITS, in));
        
        // Up to 1023 children; each child consumes its full subtree from the stream before the
        // next one is read.
        int childCount = in.readBits(CHILD_BITS);
        for( int i = 0; i < childCount; i++ ) {
            result.addChild(readData(stringIndex, in));
        }
        
        if( result instanceof Joint ) {
            readJointData( (Joint)result, stringIndex, in );
        }
         
        return result;        
    }
    
    /**
     * Reads the joint fields in the order writeJointData wrote them, after all of the node's
     * children.
     */
    protected void readJointData( Joint result, Map<Integer, String> stringIndex, BitInputStream in ) throws IOException {
        result.setRestingState(readTargetName(stringIndex, in));
        result.setTargetState(readTargetName(stringIndex, in));
        
        result.setTargetLocation(readVec3d(LOC_SCALE, LOC_BITS, in));
        result.setTargetOrientation(readQuatd(ROT_SCALE, ROT_BITS, in));
        result.setDuration(readDouble(DURATION_SCALE, DURATION_BITS, in));
    }
    
    /**
     * The version is read and discarded, so every stream is decoded with the version 0 layout.
     */
    @Override
    public Subassembly read( BitInputStream in ) throws IOException {
        // Version number
        in.readBits(8);
        
        // A fresh copy per stream, so indexes cached while reading one tree never carry into
        // another.
        Map<Integer, String> stringIndex = new HashMap<>(VERSION_0_REV_DEFAULTS);
        return readData(stringIndex, in);
    }    
}
