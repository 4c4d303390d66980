/*
 * Turns one markdown header line into a level and a trimmed text, and unlike the paragraph
 * elements it never takes any further lines.
 */
package zenratia.text.md;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A header line like:
 *  ## Some Header
 *  The level is the number of leading '#' characters.
 */
public class HeaderElement implements MdElement {

    static Logger log = LoggerFactory.getLogger(HeaderElement.class);

    private int level;
    private String text;

    public HeaderElement( String line ) {
        int i = 0;
        // For "### Title" the loop stops at i = 3, giving level 3 and text "Title". A line without
        // a leading '#' gives level 0 and the whole trimmed line.
        while( i < line.length() && line.charAt(i) == '#' ) {
            i++;
        }
        this.level = i;
        this.text = line.substring(i).trim();
    }

    @Override
    public void append( String s ) {
        // A header is complete once constructed, so appending a following line fails instead of
        // extending it.
        throw new UnsupportedOperationException("append() not supported for header elements");
    }

    @Override
    public String getText() {
        return text;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("level", level)
            .add("text", text)
            .toString();
    }
}
