package zenratia.mblock;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.Substance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zenratia.mblock.io.SubstanceTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static registry of substance types keyed both by array index and by name; it can be initialized
 * only once until reset().
 */
public class SubstanceTypeIndex {

    static Logger log = LoggerFactory.getLogger(SubstanceTypeIndex.class);

    private static SubstanceType[] types;
    private static int typeCount;
    private static SubstanceType badType;
    private static int badTypeIndex;

    private static Set<SubstanceType> baseTypes = new HashSet<>();
    private static Map<String,SubstanceType> typeIndex = new HashMap<>();

    // Cache finding all of the parts that a given substance requires to make
    // one block.
    private static LoadingCache<Integer, List<Substance>> ingredientCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build( new CacheLoader<Integer, List<Substance>>() {
                @Override
                public List<Substance> load( Integer key ) {
                    return findParts(key);
                }
            });

    private SubstanceTypeIndex() {
    }

    public static void initialize( SubstanceTypeData data ) {
        initialize( data.types, data.badTypeIndex );
    }

    public static void initialize( SubstanceType[] types, int badTypeIndex ) {
        log.info("initialize(size:" + types.length + ")");
        // A second initialize without reset() fails here, before any state is replaced.
        if( SubstanceTypeIndex.types != null ) {
            throw new IllegalStateException( "SubstanceTypeIndex is already initialized" );
        }
        SubstanceTypeIndex.types = types;
        SubstanceTypeIndex.typeCount = types.length;
        SubstanceTypeIndex.badTypeIndex = badTypeIndex;
        // badTypeIndex must be a valid index into types, or this throws before anything is
        // indexed.
        SubstanceTypeIndex.badType = types[badTypeIndex];

        for( SubstanceType t : types ) {
            if( t == null )
                continue;
            // A later type with the same name replaces an earlier one in the name lookup; both
            // keep their own array slots.
            typeIndex.put(t.getName(), t);
            if( t.getMix() == null || t.getMix().length == 0 )
                baseTypes.add(t);
        }
    }

    public static SubstanceTypeData toData() {
        return new SubstanceTypeData( types, badTypeIndex );
    }

    public static void reset() {
        types = null;
        typeCount = 0;
        badTypeIndex = 0;
        badType = null;
        typeIndex.clear();
        baseTypes.clear();
        ingredientCache.invalidateAll();
    }

    public static Collection<String> getNames() {
        return typeIndex.keySet();
    }

    public static SubstanceType get( String name ) {
        return typeIndex.get(name);
    }

    public static SubstanceType get( int type ) {
        if( type < 0 || type >= typeCount ) {
            // Out-of-range indexes, including negatives, give the bad type instead of throwing.
            return badType;
        }
        return types[type];
    }

    public static void setBadTypeIndex( int index ) {
        badTypeIndex = index;
        badType = types[index];
    }
    public static int getBadTypeIndex() {
        return badTypeIndex;
    }

    public static void override( int index, SubstanceType newType ) {
        // Only the array slot changes; name lookup, baseTypes and cached ingredient lists still
        // refer to the old type.
        types[index] = newType;
    }

    public static boolean isInitialized() {
        return types != null;
    }

    public static int getTypeCount() {
        return typeCount;
    }

    public static SubstanceType[] getTypes() {
        return types;
    }

    public static Set<SubstanceType> getBaseTypes() {
        return baseTypes;
    }
    
    /**
     *  Given a type index, returns a non-redundant list of the
     *  atomic components that make up that type.  For example,
     *  if sand is 1 part pebble and 1 part gravel and both
     *  pebble and gravel are simple atomic types then they will
     *  be returned instead of 'sand'.  If gravel was a mix of
     *  mica and strontium then only pebble and mica and strontium
     *  would be returned.
     */
    public static List<Substance> findSubstances( int type ) {
        return ingredientCache.getUnchecked(type);
    }
    
    /**
     * Here type is a block type index, which is resolved through BlockTypeIndex.
     */
    protected static List<Substance> findParts( int type ) {
        return (new PartCollector( type )).parts;
    }

    /**
     * Expands a block's substances into base types, multiplying amounts down each level of the
     * recursion.
     */
    private static class PartCollector {
        private BlockType blockType;
        private List<Substance> parts = new ArrayList<>();
        /**
         * The types on the current path down; a type met again on that path is a loop and is
         * skipped. A type reached through two branches is counted in both.
         */
        private Set<SubstanceType> visited = new HashSet<>();

        public PartCollector( int type ) {
            this.blockType = BlockTypeIndex.get(type);
            Substance[] mix = blockType.getSubstances();
            if( mix == null || mix.length <= 0 ) {
                // Then there is nothing to collect and this will be
                // an empty list.
                return;
            }

            for( Substance sub : mix ) {
                collectParts( sub, 1 );
            }
        }

        protected void collectParts( Substance substance, double scale ) {
            SubstanceType type = SubstanceTypeIndex.get(substance.getName().getName());
            if( type == null ) {
                log.error("Missing type for:" + substance);
                return;
            } else if( !visited.add(type) ) {
                log.error("Loop detected in substance recursion at:" + substance);
                return;
            }

            // The scale multiplies down the tree, e.g. cobble at 1 gives 0.2 mortar, and its sand
            // at 0.6 becomes 0.12.
            double localScale = scale * substance.getAmount();
            Substance[] mix = type.getMix();
            if( mix == null || mix.length <= 0 ) {
                // The same base type can be added more than once under different parents; entries
                // are not merged.
                parts.add( new Substance( substance.getName(), localScale ) );
            } else {
                for( Substance s : mix ) {
                    collectParts( s, localScale );
                }
            }
            visited.remove(type);
        }
    }
}
