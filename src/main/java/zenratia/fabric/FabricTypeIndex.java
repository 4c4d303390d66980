package zenratia.fabric;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Collection;
import java.util.Objects;

import zenratia.fabric.io.FabricTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the full set of fabric types known to the system.
 *  This must be manually initialized before it can be used.
 */
public class FabricTypeIndex {
    static Logger log = LoggerFactory.getLogger(FabricTypeIndex.class);

    /**
     * All state is static and process-wide. The array is shared, not copied, so override() and
     * getTypes() both touch the caller's array.
     */
    private static FabricType[] types;
    private static int typeCount;
    private static FabricType badType; 
    private static int badTypeIndex;
    
    private static Multimap<String, FabricType> variationIndex 
                        = MultimapBuilder.hashKeys().arrayListValues().build();

    private FabricTypeIndex() {
    }

    public static void initialize( FabricTypeData data ) {
        initialize(data.types, data.badTypeIndex);
    }

    public static void initialize( FabricType[] types, int badTypeIndex ) {
        log.info("initialize(size:" + types.length + ")");
        // A second initialization is refused. reset() must be called first to swap data sets.
        if( FabricTypeIndex.types != null ) {
            throw new IllegalStateException("FabricTypeIndex is already initialized");
        }
        FabricTypeIndex.types = types;
        typeCount = types.length; 
        FabricTypeIndex.badTypeIndex = badTypeIndex;
        // badTypeIndex must lie within the array, or this throws. A null entry here makes get()
        // return null for out-of-range indexes.
        FabricTypeIndex.badType = types[badTypeIndex];
        
        indexVariations();
    }

    private static void indexVariations() {
        variationIndex.clear();
        for( FabricType type : types ) {
            if( type == null ) continue;
            // This is keyed by name only. Each name lists all its variations in array order, and
            // null slots are skipped.
            variationIndex.put(type.getName(), type);
        }
    }

    public static FabricTypeData toData() {
        return new FabricTypeData(types, badTypeIndex);
    }
    
    /**
     *  Clears the index to a pristine state.
     */
    public static void reset() {
        types = null;
        typeCount = 0; 
        badTypeIndex = 0;
        badType = null; 
        variationIndex.clear();
    }
    
    public static Collection<String> getNames() {
        return variationIndex.keySet();
    }
    
    public static Collection<FabricType> getVariations( String name ) {
        return variationIndex.get(name);
    }
    
    /**
     *  Returns the fabric type for the specified integer
     *  index... or the bad fabric type if the index is 
     *  out of bounds.
     */
     public static FabricType get( int type ) {
        // This uses typeCount, not types.length. After reset() it returns badType, which is null,
        // instead of throwing.
        if( type < 0 || type >= typeCount )
            return badType;
        return types[type];
    }
    
    /**
     *  Sets the index of the default 'bad' type.
     */
    public static void setBadTypeIndex( int index ) {
        // get() returns the type at the new index for out-of-range indexes.
        badTypeIndex = index;
        badType = types[index];
    }
    
    public static int getBadTypeIndex() {
        return badTypeIndex;
    }
    
    /** 
     *  Holds the override only in memory.
     */
    public static void override( int index, FabricType type ) {
        // The name lookups and the bad type follow the new type.
        types[index] = type;
        if( index == badTypeIndex ) {
            badType = type;
        }
        indexVariations();
    }
        
    public static boolean isInitialized() {
        return types != null;
    }

    public static int getTypeCount() {
        return typeCount;
    }

    public static FabricType[] getTypes() {
        return types;
    }

    /**
     *  Searches the index for a fabric type matching the specified
     *  name and variant and returns the fabric type index.  
     *  Returns -1 if nothing matches.
     */
    public static int findType( String name, String variant ) {
        return findType(name, variant, -1);
    }

    /**
     *  Searches the index for a fabric type matching the specified
     *  name and variant and returns the fabric type index.  
     *  Returns the default value if nothing matches.
     */
    public static int findType( String name, String variant, int defaultValue ) {
        // This is a linear scan returning the first match. It throws NullPointerException if the
        // index is not initialized.
        for( int i = 0; i < types.length; i++ ) {
            FabricType type = types[i];
            if( type == null )
                continue;
            if( Objects.equals(type.getName(), name) 
                    && Objects.equals(type.getVariation(), variant) ) {
                return i;
            }
        }
        return defaultValue;
    }

    public static int findType( String fullName ) {
        return findType(fullName, -1);
    }

    public static int findType( String fullName, int defaultValue ) {
        for( int i = 0; i < types.length; i++ ) {
            FabricType type = types[i];
            if( type == null )
                continue;
            // Full names are compared as "name:variation", so a name containing ':' can collide
            // with another split.
            if( Objects.equals(type.getFullName(), fullName) ) {
                return i;
            }
        }
        return defaultValue;
    }
}
