/*
 * Loads body styles from a tab-separated table, turns each row into a BodyConfig and groups the
 * rows by race id, keeping file order within each race. Lookups then pick a config by race, by
 * model, or by both.
 */
package zenratia.character;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import zenratia.text.CsvUtils;
import zenratia.text.MapUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Indexes known body configurations.
 *
 */
public class BodyConfigIndex {

    static Logger log = LoggerFactory.getLogger(BodyConfigIndex.class);

    public static final String BODY_TYPE_INDEX_CSV = "races/body-type-index.csv";

    /**
     * Guava's get on this multimap returns an empty list for an unknown race, never null, so the
     * lookups below need no null checks.
     */
    private ListMultimap<String, BodyConfig> index = MultimapBuilder.hashKeys().arrayListValues().build();

    public BodyConfigIndex( List<BodyConfig> configs ) {

        for( BodyConfig config : configs ) {
            index.put( config.getRaceId(), config );
        }
    }

    /**
     * A null raceId searches every race, and a null model accepts the first candidate. For
     * example, find(null, null) returns the first config found in any race.
     */
    public BodyConfig find( String raceId, String model ) {
        if( raceId != null ) {
            return find(getBodyConfigs(raceId), model);
        }
        return find(index.values(), model);
    }

    /**
     * Returns the first config whose model equals the requested one, or null when none match or
     * the collection is empty.
     */
    protected BodyConfig find( Collection<BodyConfig> values, String model ) {
        for( BodyConfig config : values ) {
            if( model != null && !model.equals(config.getModel()) ) {
                continue;
            }
            return config;
        }
        return null;
    }

    /**
     * Returns the first row listed for the race in the table, or null when the race has none.
     */
    public BodyConfig getFirst( String raceId ) {
        List<BodyConfig> configs = getBodyConfigs(raceId);
        if( configs.isEmpty() ) {
            return null;
        }
        return configs.get(0);
    }

    public List<BodyConfig> getBodyConfigs( String raceId ) {
        return index.get(raceId);
    }

    /**
     * Fetches the table text through textFunc using the fixed resource path, then parses it.
     */
    public static BodyConfigIndex create( Function<String, String> textFunc ) {
        String text = textFunc.apply(BODY_TYPE_INDEX_CSV);
        return create(text);
    }

    public static BodyConfigIndex create( String text ) {
        // Rows are tab-separated, and each record's keys are used to fill a BodyConfig.
        List<Map<String, String>> records = CsvUtils.csvToRecords(text, 0, '\t');
        List<BodyConfig> configs = MapUtils.toObjects(records, BodyConfig.class);
        return new BodyConfigIndex(configs);
    }

}
