/*
 * Supplies the built-in table of substance types and wraps it for SubstanceTypeIndex to load.
 * Every entry has zero hardness, toughness and density and friction 0.5; they differ only in name
 * and mix. A mix refers to other entries by name, with an amount per unit of the parent.
 */
package zenratia.mblock;

import com.simsilica.mblock.Substance;

import zenratia.mblock.io.SubstanceTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Initial config for SubstanceType values.
 */
public class SubstanceTypeConfig {
    static Logger log = LoggerFactory.getLogger(SubstanceTypeConfig.class);

    /**
     * Array position is the type number that SubstanceTypeIndex.get(int) resolves, so reordering
     * changes what stored indexes mean. Mix names must match an entry here, or part collection
     * logs a missing type and skips it. Amounts multiply down the tree: one cobble gives stone 0.8
     * plus mortar 0.2, which splits into sand 0.12, clay 0.04 and water 0.04. Mud-stone yields
     * stone twice, 0.8 directly and 0.08 through dirt, as two separate entries.
     */
    static SubstanceType[] types = new SubstanceType[] { 
        new SubstanceType( "bad", 0, 0, 0, 0.5 ),
        new SubstanceType( "bladder", 0, 0, 0, 0.5, new Substance( "hide", 1 ) ),
        new SubstanceType( "bmarble", 0, 0, 0, 0.5 ),
        new SubstanceType( "clay", 0, 0, 0, 0.5 ),
        new SubstanceType( "cobble", 0, 0, 0, 0.5, new Substance( "stone", 0.8 ), new Substance( "mortar", 0.2 ) ),
        new SubstanceType( "dark-granite", 0, 0, 0, 0.5 ),
        new SubstanceType( "dirt", 0, 0, 0, 0.5, new Substance( "sand", 0.4 ), new Substance( "stone", 0.4 ), new Substance( "clay", 0.2 ) ),
        new SubstanceType( "flora", 0, 0, 0, 0.5 ),
        new SubstanceType( "glass", 0, 0, 0, 0.5, new Substance( "sand", 1.25 ) ),
        new SubstanceType( "hide", 0, 0, 0, 0.5 ),
        new SubstanceType( "ice", 0, 0, 0, 0.5, new Substance( "water", .91 ) ),
        new SubstanceType( "iron", 0, 0, 0, 0.5 ),
        new SubstanceType( "leather", 0, 0, 0, 0.5, new Substance( "hide", 1 ) ),
        new SubstanceType( "mud-stone", 0, 0, 0, 0.5, new Substance( "dirt", 0.2 ), new Substance( "stone", 0.8 ) ),
        new SubstanceType( "sand", 0, 0, 0, 0.5 ),
        new SubstanceType( "sandstone", 0, 0, 0, 0.5 ),
        new SubstanceType( "shingles", 0, 0, 0, 0.5, new Substance( "wood", 1 ) ),
        new SubstanceType( "snow", 0, 0, 0, 0.5, new Substance( "water", 0.1 ) ),
        new SubstanceType( "steel-black", 0, 0, 0, 0.5 ),
        new SubstanceType( "steel-light", 0, 0, 0, 0.5 ),
        new SubstanceType( "steel-medium", 0, 0, 0, 0.5 ),
        new SubstanceType( "stone", 0, 0, 0, 0.5 ),
        new SubstanceType( "w&d", 0, 0, 0, 0.5, new Substance( "wood", 0.8 ), new Substance( "mortar", 0.2 ) ),
        new SubstanceType( "wmarble", 0, 0, 0, 0.5 ),
        new SubstanceType( "wood", 0, 0, 0, 0.5 ),
        
        new SubstanceType( "water", 0, 0, 0, 0.5 ),
        new SubstanceType( "mortar", 0, 0, 0, 0.5, new Substance( "sand", 0.6 ), new Substance( "clay", 0.2 ), new Substance( "water", 0.2 ) ),

        // Test data
        new SubstanceType( "test-normals", 0, 0, 0, 0.5 ),
        new SubstanceType( "test-pattern", 0, 0, 0, 0.5 ),        
        new SubstanceType( "light", 0, 0, 0, 0.5 ),
        new SubstanceType( "light-blue", 0, 0, 0, 0.5 ),
        new SubstanceType( "light-green", 0, 0, 0, 0.5 ),
        new SubstanceType( "light-red", 0, 0, 0, 0.5 ),
        new SubstanceType( "plain-light", 0, 0, 0, 0.5 ),
    };

    /**
     * The 0 is the position of the "bad" entry, the type that the index returns for out-of-range
     * numbers.
     */
    public static SubstanceTypeData initialize() {
        return new SubstanceTypeData( types, 0 );
    }
    
}
