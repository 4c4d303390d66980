/*
 * Builds a lookup of enabled races keyed by base id from a tab-separated table, then optionally
 * resolves the text of every indexed race.
 */
package zenratia.character;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import zenratia.text.CsvUtils;
import zenratia.text.MapUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaceTypeIndex {

    static Logger log = LoggerFactory.getLogger(RaceTypeIndex.class);

    public static final String RACE_INDEX_CSV = "races/race-index.csv";

    /**
     * Insertion-ordered, so getRaces returns races in input order; a repeated base id replaces the
     * earlier race but keeps the earlier race's position.
     */
    private Map<String, RaceType> index = new LinkedHashMap<>();

    public RaceTypeIndex( List<RaceType> races ) {
        // Index all of the enabled ones.
        for( RaceType race : races ) {
            if( !race.isEnabled() ) { 
                continue;
            }
            index.put(race.getBaseId(), race);
        }
    }

    public RaceType getRace( String baseId ) {
        // Returns null for an unknown base id, and also for a base id whose race was disabled.
        return index.get(baseId);
    }
 
    public Collection<RaceType> getRaces() {
        return index.values();
    }

    public void populateText( Function<String, String> textFunc ) {
        for( RaceType type : index.values() ) {
            type.populateText(textFunc);
        }
    }
 
    /**
     * textFunc serves twice: first to load the index table text by its path, then, when
     * populateText is true, to resolve each race's text ids.
     */
    public static RaceTypeIndex create( Function<String, String> textFunc, boolean populateText ) {

        String text = textFunc.apply(RACE_INDEX_CSV);         
        RaceTypeIndex index = create(text);
        if( populateText ) {
            index.populateText(textFunc);
        }
        return index;
    }

    public static RaceTypeIndex create( String text ) {

        // Create races from the CSV
        List<Map<String, String>> records = CsvUtils.csvToRecords(text, 0, '\t');
        List<RaceType> races = MapUtils.toObjects(records, RaceType.class);
        return new RaceTypeIndex(races);
    }    
}
