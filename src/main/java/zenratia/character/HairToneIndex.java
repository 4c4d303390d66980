/*
 * Loads hair tones from a tab-separated table, keeps the full list, and indexes each tone under
 * every race it lists, so that a random tone can be drawn per race.
 */
package zenratia.character;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import zenratia.text.CsvUtils;
import zenratia.text.MapUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Indexes known hair tones.
 *
 */
public class HairToneIndex {

    static Logger log = LoggerFactory.getLogger(HairToneIndex.class);

    public static final String HAIR_TONE_INDEX_CSV = "races/hair-colors.csv";

    /**
     * The constructor replaces this with the caller's list itself, so getTones returns that same
     * list.
     */
    private List<HairTone> allTones = new ArrayList<>();
    /**
     * A tone listing several races appears once under each of them.
     */
    private ListMultimap<String, HairTone> raceIndex = MultimapBuilder.hashKeys().arrayListValues().build();

    public HairToneIndex( List<HairTone> tones ) {
        this.allTones = tones;
        for( HairTone tone : tones ) {
            for( String race : tone.getRaces() ) {
                raceIndex.put(race, tone);
            }
        }
    }

    public List<HairTone> getTones() {
        return allTones;
    }

    /**
     * Each tone for the race is equally likely. A race with no tones throws
     * IllegalArgumentException rather than returning null.
     */
    public HairTone getRandomTone( String race, Random rand ) {
        List<HairTone> tones = raceIndex.get(race);
        if( tones.isEmpty() ) {
            throw new IllegalArgumentException("Unknown race:" + race);
        }

        int i = rand.nextInt(tones.size());
        return tones.get(i);
    }

    /**
     * Fetches the table through textFunc using the fixed resource path.
     */
    public static HairToneIndex create( Function<String, String> textFunc ) {
        String text = textFunc.apply(HAIR_TONE_INDEX_CSV);
        return create(text);
    }

    public static HairToneIndex create( String text ) {
        List<Map<String, String>> records = CsvUtils.csvToRecords(text, 0, '\t');
        List<HairTone> configs = MapUtils.toObjects(records, HairTone.class);
        return new HairToneIndex(configs);
    }

}
