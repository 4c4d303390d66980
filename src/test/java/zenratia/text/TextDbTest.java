/*
 * Exercises text lookup and the text helpers. One test builds a lookup from a temporary folder and
 * the "text-db" resources and checks keys with a section after '#', keys with a locale, missing
 * keys and the empty key. The others round-trip TextUtils compression and turn tab-separated text
 * into Row objects or a map keyed by one column.
 */
package zenratia.text;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class TextDbTest {

    @TempDir
    Path dir;

    @Test
    public void lookupGoesThroughFilesResourcesSectionsAndCountries() throws Exception {
        Files.writeString(dir.resolve("local"), "From the world folder.", StandardCharsets.UTF_8);
        // The folder source reads the temporary directory, so the "local" file written just above
        // is found under its file name.
        TextDb db = new MultipartTextDb(new CompositeTextDb(new FileTextDb(dir.toFile()),
                                                            new ResourceTextDb("text-db")));

        assertEquals("From the world folder.", db.getText("local", null));
        assertEquals("Hello there.", db.getText("greeting#hello", Locale.US));
        // A locale with an empty language and only the country FR.
        assertEquals("Bonjour.", db.getText("greeting", new Locale("", "FR")));
        // Only the start is checked, so more text may follow the intro.
        assertTrue(db.getText("greeting", Locale.GERMANY).startsWith("Intro text."));
        assertNull(db.getText("missing", null));
        // The empty key gives null, just as an unknown key does.
        assertNull(db.getText("", null));
    }

    @Test
    public void compressRoundTripsTextAndNull() {
        String text = "Some text \u00e9\u4e2d";
        assertEquals(text, TextUtils.decompress(TextUtils.compress(text)));
        assertNull(TextUtils.decompress(TextUtils.compress(null)));
        // Three arbitrary bytes are not compressed data, and decompress must throw for them.
        assertThrows(RuntimeException.class, () -> TextUtils.decompress(new byte[] {1, 2, 3}));
    }

    /**
     * Filled by MapUtils.toObjects from the header names; the size column arrives as text and
     * setSize parses it into the int field.
     */
    public static class Row {
        private String name;
        private int size;

        public void setSize( String size ) {
            this.size = Integer.parseInt(size);
        }
    }

    @Test
    public void tabSeparatedTextBecomesObjects() {
        // A header, a blank line and two rows; the blank line yields no row, and the typographic
        // apostrophe in the first row becomes a plain one.
        String text = "name\tsize\n\nsmall\u2019s\t1\nbig\t20\n";
        List<Row> rows = MapUtils.toObjects(CsvUtils.csvToRecords(text, 0, '\t'), Row.class);
        assertEquals(2, rows.size());
        assertEquals("small's", rows.get(0).name);
        assertEquals(20, rows.get(1).size);
        // The map keys come from the name column and keep the rows' order.
        assertEquals(List.of("small's", "big"), List.copyOf(CsvUtils.csvToMap(text, 0, "name", '\t').keySet()));

        // A color column has no matching member in Row, so conversion fails.
        String unknown = "name\tcolor\nx\tred\n";
        assertThrows(IllegalArgumentException.class,
                     () -> MapUtils.toObjects(CsvUtils.csvToRecords(unknown, 0, '\t'), Row.class));
        assertThrows(IllegalArgumentException.class, () -> CsvUtils.csvToRecords("", 0, '\t'));
    }
}
