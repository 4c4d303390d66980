/*
 * Builds random given and family names from a stem file. Each given-name stem line can carry two
 * variants split by a slash, which become two given-name stem sets, and both share one family-name
 * stem set. create parses the file and maps the race keys to these generators. A name is a random
 * prefix plus a random suffix, with awkward letter runs cleaned up and the first letter
 * capitalized. The constructor is private, so instances come only from create.
 */
package zenratia.character;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Generates names for characters. For now, just people.
 *
 */
public class CharacterNameGenerator {

    static Logger log = LoggerFactory.getLogger(CharacterNameGenerator.class);

    public static final String HUMAN_NAMES = "races/human-name-stems.txt";

    /**
     * Maps keys such as "human-female" to a generator. Only the four keys registered in create
     * exist.
     */
    private Map<String, NameGenerator> raceIndex = new HashMap<>();

    private CharacterNameGenerator() {
    }

    /**
     * Returns {given, family}. A race key not registered in create makes ng null, and the call
     * then throws NullPointerException.
     */
    public String[] generateName( String race, Random rand ) {
        NameGenerator ng = raceIndex.get(race);
        return ng.generateName(rand);
    }

    public static CharacterNameGenerator create( Function<String, String> textFunc ) {
        CharacterNameGenerator result = new CharacterNameGenerator();

        // Index 0 holds the stems before each slash and index 1 holds the stems after it.
        NameGenerator[] humans = parseGenerator(textFunc.apply(HUMAN_NAMES));
        result.raceIndex.put("human-male", humans[0]);
        result.raceIndex.put("human-female", humans[1]);

        // Just picking given names based on masculine/feminine for humans
        // and elves for now.
        result.raceIndex.put("elf-male", humans[0]);
        result.raceIndex.put("elf-female", humans[1]);

        return result;
    }

    /**
     * Lines before ".last" are given-name stems, and a ".first" line is skipped. A leading '-'
     * marks a suffix, and "a/b" gives stem a to the first set and stem b to the second; without a
     * slash both sets get the same stem. For example, "-ric/rica" adds suffix "ric" to set 1 and
     * "rica" to set 2. Every line after ".last" is a family stem. A blank line makes charAt(0)
     * throw, so the file must have none.
     */
    private static NameGenerator[] parseGenerator( String text ) {
        // split drops trailing empty strings, so a final newline is harmless. The trim below
        // strips any '\r' left from CRLF line ends.
        String[] lines = text.split("\\n");
        Iterator<String> it = Arrays.asList(lines).iterator();

        Stems first1 = new Stems();
        Stems first2 = new Stems();
        while( it.hasNext() ) {
            String line = it.next();
            line = line.trim();
            if( ".first".equals(line) ) {
                continue;
            }
            if( ".last".equals(line) ) {
                break;
            }

            boolean suffix = (line.charAt(0) == '-');
            if( suffix ) {
                line = line.substring(1);
            }
            int split = line.indexOf('/');
            final String m;
            final String f;
            if( split >= 0 ) {
                m = line.substring(0, split);
                f = line.substring(split + 1);
            } else {
                m = line;
                f = line;
            }
            if( suffix ) {
                first1.suffixes.add(m);
                first2.suffixes.add(f);
            } else {
                first1.prefixes.add(m);
                first2.prefixes.add(f);
            }
        }

        // The same family-name stems are handed to both generators.
        Stems last = new Stems();
        while( it.hasNext() ) {
            String line = it.next();
            line = line.trim();
            if( line.charAt(0) == '-' ) {
                last.suffixes.add(line.substring(1));
            } else {
                last.prefixes.add(line);
            }
        }
        return new NameGenerator[]{new NameGenerator(first1, last),
                                   new NameGenerator(first2, last)};
    }

    /**
     * Each replace is one left-to-right pass, and the rules run in order, so a later rule sees the
     * output of earlier ones. For example, "thndl" becomes "thdl" through the "thnd" rule and then
     * "thl" through the "thdl" rule. A run is only shortened once, so "nnnn" ends as "nnn".
     */
    public static String removeDumbStuff( String s ) {
        // Cleans up awkward letter combinations that come from joining stems.
        s = s.replace("aea", "ae");
        s = s.replace("ssh", "sh");
        s = s.replace("oonn", "oon");
        s = s.replace("thth", "th");
        s = s.replace("lalala", "lala");
        s = s.replace("nnd", "nd");
        s = s.replace("eaa", "ea");
        s = s.replace("eau", "au");
        s = s.replace("thnd", "thd");
        s = s.replace("thne", "ne");
        s = s.replace("thdl", "thl");
        s = s.replace("thtl", "thl");
        s = s.replace("nnn", "nn");
        s = s.replace("snd", "nd");
        s = s.replace("rnn", "rn");
        s = s.replace("rntl", "rnt");
        s = s.replace("eaelr", "aer");
        s = s.replace("sseelr", "sseer");
        s = s.replace("quiu", "qui");

        return s;
    }

    private static class Stems {
        List<String> prefixes = new ArrayList<>();
        List<String> suffixes = new ArrayList<>();

        /**
         * Picks a prefix, then a suffix, from the same Random, so a fixed seed gives a fixed
         * result. An empty prefix or suffix list makes nextInt(0) throw IllegalArgumentException.
         */
        public String generate( Random rand ) {
            String p = prefixes.get(rand.nextInt(prefixes.size()));
            String s = suffixes.get(rand.nextInt(suffixes.size()));
            String result = removeDumbStuff(p + s);
            return Character.toUpperCase(result.charAt(0)) + result.substring(1);
        }
    }

    /**
     * Pairs one given-name stem set with the shared family-name stems.
     */
    private static class NameGenerator {

        Stems first;
        Stems last;

        public NameGenerator( Stems first, Stems last ) {
            this.first = first;
            this.last = last;
        }

        /**
         * Draws the given name before the family name, which fixes how rand is consumed.
         */
        public String[] generateName( Random rand ) {
            String f = first.generate(rand);
            String l = last.generate(rand);
            return new String[]{f, l};
        }
    }
}
