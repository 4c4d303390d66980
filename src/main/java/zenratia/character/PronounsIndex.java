/*
 * Loads pronoun rows from a tab-separated table and indexes them by race id. A row with an empty
 * race id doubles as the default, which is reached with a null key.
 */
package zenratia.character;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import zenratia.text.CsvUtils;
import zenratia.text.MapUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Indexes known pronouns.
 *
 */
public class PronounsIndex {

    static Logger log = LoggerFactory.getLogger(PronounsIndex.class);

    public static final String PRONOUNS_INDEX_CSV = "races/pronouns.csv";

    /**
     * Keyed by race id. The null key holds the default row, if any.
     */
    private Map<String, Pronouns> index = new HashMap<>();

    /**
     * A later row with the same race id replaces an earlier one. Every row needs a non-null race
     * id, or length() throws.
     */
    public PronounsIndex( List<Pronouns> configs ) {

        for( Pronouns config : configs ) {
            index.put(config.getRaceId(), config);
            if( config.getRaceId().length() == 0 ) {
                // An empty race ID is the default entry
                index.put(null, config);
            }
        }
    }

    /**
     * An unknown race returns null rather than the default, so callers that want the default must
     * pass null.
     */
    public Pronouns get( String raceId ) {
        return index.get(raceId);
    }

    public static PronounsIndex create( Function<String, String> textFunc ) {
        String text = textFunc.apply(PRONOUNS_INDEX_CSV);
        return create(text);
    }

    /**
     * Rows are tab-separated, and each record fills one Pronouns.
     */
    public static PronounsIndex create( String text ) {
        List<Map<String, String>> records = CsvUtils.csvToRecords(text, 0, '\t');
        List<Pronouns> configs = MapUtils.toObjects(records, Pronouns.class);
        return new PronounsIndex(configs);
    }

}
