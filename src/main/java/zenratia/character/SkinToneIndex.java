/*
 * Loads skin tones from a tab-separated table and indexes them by race name, so that a random tone
 * can be drawn for a given race.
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

public class SkinToneIndex {

    static Logger log = LoggerFactory.getLogger(SkinToneIndex.class);

    public static final String SKIN_TONE_INDEX_CSV = "races/skin-tones.csv";

    private List<SkinTone> allTones = new ArrayList<>();
    /**
     * List-valued per race, keeping tones in input order; a tone that names several races is added
     * under each of them.
     */
    private ListMultimap<String, SkinTone> raceIndex = MultimapBuilder.hashKeys().arrayListValues().build();

    public SkinToneIndex( List<SkinTone> tones ) {
        // Keeps the caller's list itself, not a copy.
        this.allTones = tones;

        for( SkinTone tone : tones ) {
            for( String race : tone.getRaces() ) {
                raceIndex.put(race, tone);
            }
        }
    }

    public List<SkinTone> getTones() {
        return allTones;
    }

    public SkinTone getRandomTone( String race, Random rand ) {
        List<SkinTone> tones = raceIndex.get(race);
        // The multimap returns an empty list, not null, for an unknown race, so emptiness is what
        // marks a race without tones.
        if( tones.isEmpty() ) {
            throw new IllegalArgumentException("Unknown race:" + race);
        }

        // Uniform pick: with three tones for a race, nextInt(3) yields 0, 1 or 2.
        int i = rand.nextInt(tones.size());
        return tones.get(i);
    }

    public static SkinToneIndex create( Function<String, String> textFunc ) {

        String text = textFunc.apply(SKIN_TONE_INDEX_CSV);
        return create(text);
    }

    public static SkinToneIndex create( String text ) {
        // Create skin tones from the CSV
        List<Map<String, String>> records = CsvUtils.csvToRecords(text, 0, '\t');
        List<SkinTone> configs = MapUtils.toObjects(records, SkinTone.class);
        return new SkinToneIndex(configs);
    }
}
