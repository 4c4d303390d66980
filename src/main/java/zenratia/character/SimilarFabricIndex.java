/*
 * Groups fabric names whose types may be swapped for each other at random. Each group resolves to
 * the indexes of the matching types in FabricTypeIndex, and getRandomType picks uniformly from the
 * list for a type's name.
 */
package zenratia.character;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimilarFabricIndex {

    static Logger log = LoggerFactory.getLogger(SimilarFabricIndex.class);
 
    /**
     * Maps each fabric name to the indexes of all types whose name is in its group; names in one
     * group share one list instance.
     */
    private Map<String, List<Integer>> fabricSets = new HashMap<>(); 

    public SimilarFabricIndex( boolean setupDefaults ) {
        if( setupDefaults ) {
            // By default, linen, wool, twill, and burlap can be randomized
            // into each other but not into fur.
            makeCompatible("linen", "wool", "twill", "burlap");
            makeCompatible("plaid");
            makeCompatible("leather");
            makeCompatible("suede", "fur");
            makeCompatible("metal");
            makeCompatible("chainmail");
        }
    }
 
    public void makeCompatible( String... names ) {
        Set<String> types = new HashSet<>(Arrays.asList(names));
 
        if( log.isTraceEnabled() ) {
            log.trace("makeCompatible(" + types + ")");
        }
        List<Integer> compatible = new ArrayList<>();
        int count = FabricTypeIndex.getTypeCount();
        // Scans every index below getTypeCount(), skipping null slots, so each group's list holds
        // the matching indexes in ascending order.
        for( int i = 0; i < count; i++ ) {
            FabricType type = FabricTypeIndex.get(i);
            if( type == null ) {
                continue;
            }
            if( !types.contains(type.getName()) ) {
                continue;
            }
            if( log.isTraceEnabled() ) {
                log.trace("  adding:" + type.getFullName());
            }
            compatible.add(i);
        }
 
        for( String s : names ) {
            // Re-grouping a name later replaces only that name's entry; the other names from its
            // old group keep the old list.
            fabricSets.put(s, compatible); 
        }
    }
    
    public int getRandomType( FabricType type, Random rand ) {
        List<Integer> compatible = fabricSets.get(type.getName());
        
        // An ungrouped name gives a null list and this throws; an empty group makes nextInt(0)
        // throw. A list [3, 7] yields 3 or 7, possibly the input type's own index.
        return compatible.get(rand.nextInt(compatible.size()));
    }
}
