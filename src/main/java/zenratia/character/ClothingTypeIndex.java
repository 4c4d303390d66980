/*
 * Indexes clothing types by race and then by body part, where each part holds a PartIndex of types
 * keyed by layer. getRandomClothes builds an outfit: a stack of increasing layers for pants, shirt
 * and feet, then zero to two misc items. create parses a tab-separated table and, if given a cell
 * loader, loads each type's cells.
 */
package zenratia.character;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.mblock.CellArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import zenratia.text.CsvUtils;
import zenratia.text.MapUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Indexes known clothing types for character creation
 *
 */
public class ClothingTypeIndex {

    static Logger log = LoggerFactory.getLogger(ClothingTypeIndex.class);

    public static final String CLOTHING_INDEX_CSV = "races/random-clothing.csv";

    public static enum Part {
        Shirt, Pants, Feet, Misc
    }

    /**
     * Keyed by race id, then by part.
     */
    private Map<String, Map<Part, PartIndex>> raceIndex = new HashMap<String, Map<Part, PartIndex>>();

    /**
     * A type goes into every part whose layer is non-negative, once for each race it lists.
     */
    public ClothingTypeIndex( List<ClothingType> clothing ) {

        for( ClothingType type : clothing ) {
            for( String race : type.getRaces() ) {
                if( type.getShirtLayer() >= 0 ) {
                    getPartIndex(race, Part.Shirt, true).add(type);
                }
                if( type.getPantsLayer() >= 0 ) {
                    getPartIndex(race, Part.Pants, true).add(type);
                }
                if( type.getFeetLayer() >= 0 ) {
                    getPartIndex(race, Part.Feet, true).add(type);
                }
                if( type.getMiscLayer() >= 0 ) {
                    getPartIndex(race, Part.Misc, true).add(type);
                }
            }
        }
    }

    /**
     * With create false, an unknown race returns null and nothing is added.
     */
    protected Map<Part, PartIndex> getPartMap( String race, boolean create ) {
        Map<Part, PartIndex> map = raceIndex.get(race);
        if( map == null && create ) {
            map = new HashMap<>();
            raceIndex.put(race, map);
        }
        return map;
    }

    /**
     * Returns null when the race or part is missing and create is false.
     */
    protected PartIndex getPartIndex( String race, Part part, boolean create ) {
        Map<Part, PartIndex> map = getPartMap(race, create);
        if( map == null ) {
            return null;
        }
        PartIndex index = map.get(part);
        if( index == null && create ) {
            index = new PartIndex();
            map.put(part, index);
        }
        return index;
    }

    /**
     * The race must have pants, shirt and feet entries, since a missing one makes getPartIndex
     * return null and the call throw. Results are ordered pants, shirt, feet, then misc.
     */
    public List<ClothingType> getRandomClothes( String race, Random rand ) {
        List<ClothingType> results = new ArrayList<>();

        getPartIndex(race, Part.Pants, false).addRandomParts(results, rand);
        getPartIndex(race, Part.Shirt, false).addRandomParts(results, rand);
        getPartIndex(race, Part.Feet, false).addRandomParts(results, rand);

        // Pick 0-2 misc parts.
        double roll = rand.nextDouble();
        int miscCount = 0;
        if( roll < 0.25 ) {
            miscCount = 2;
        } else if( roll < 0.50 ) {
            miscCount = 1;
        }

        // A race may have no misc parts.
        PartIndex misc = getPartIndex(race, Part.Misc, false);
        for( int i = 0; misc != null && i < miscCount; i++ ) {
            results.add(misc.getRandomType(0, rand));
        }

        return results;
    }

    public static ClothingTypeIndex create( Function<String, String> textFunc, Function<String, CellArray> cellFunc ) {
        String text = textFunc.apply(CLOTHING_INDEX_CSV);
        return create(text, cellFunc);
    }

    /**
     * When cellFunc is null the types keep null cells, so the methods that depend on fabrics
     * cannot be used with them.
     */
    public static ClothingTypeIndex create( String text, Function<String, CellArray> cellFunc ) {
        List<Map<String, String>> records = CsvUtils.csvToRecords(text, 0, '\t');
        List<ClothingType> clothing = MapUtils.toObjects(records, ClothingType.class);
        if( cellFunc != null ) {
            for( ClothingType type : clothing ) {
                type.populateCells(cellFunc);
            }
        }
        return new ClothingTypeIndex(clothing);
    }

    /**
     * Maps a layer number to the types that may be chosen when searching from that layer.
     */
    private class PartIndex {

        private ListMultimap<Integer, ClothingType> parts = MultimapBuilder.hashKeys().arrayListValues().build();

        public PartIndex() {
        }

        /**
         * Registers the type at every layer from 0 up to its layer, so a layer-2 item can be
         * picked when the search starts at 0, 1 or 2. It uses getLayer, which prefers the shirt
         * layer, so a type covering several parts is filed by that same layer in each part.
         */
        public void add( ClothingType type ) {
            for( int i = 0; i <= type.getLayer(); i++ ) {
                parts.put(i, type);
            }
        }

        /**
         * Starts at layer 0 and picks a random type. The next search then starts one above the
         * picked item's layer, so each later item sits strictly higher. A coin flip after each
         * pick may stop early, and so does a layer with nothing on it. For example, picking a
         * layer-1 item and continuing searches from layer 2. Returns the number added.
         */
        public int addRandomParts( List<ClothingType> results, Random rand ) {
            int layer = 0;
            ClothingType part = null;
            int count = 0;
            while( (part = getRandomType(layer, rand)) != null ) {
                results.add(part);
                layer = part.getLayer() + 1;
                count++;
                if( rand.nextBoolean() ) {
                    break;
                }
            }
            return count;
        }

        /**
         * Returns null when no type reaches this layer. Otherwise every type at the layer is
         * equally likely.
         */
        public ClothingType getRandomType( int layer, Random rand ) {

            List<ClothingType> types = parts.get(layer);
            if( types.isEmpty() ) {
                return null;
            }

            int index = rand.nextInt(types.size());
            return types.get(index);
        }
    }
}
