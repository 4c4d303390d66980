/*
 * Holds one hair color row: a name, a description, a color parsed from hex text, and the set of
 * races it applies to, parsed from a comma list.
 */
package zenratia.character;

import com.google.common.base.MoreObjects;
import com.jme3.math.ColorRGBA;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds information about a particular hair color.
 *
 */
public class HairTone {

    static Logger log = LoggerFactory.getLogger(HairTone.class);

    private String name;
    private String description;
    private ColorRGBA color;
    private Set<String> races;

    public HairTone() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Parses hex as unsigned and keeps the low 32 bits as ARGB. A zero alpha byte is raised to
     * full, so "6B4423" gives 0xFF6B4423. "806B4423" keeps its alpha of 0x80.
     */
    protected static ColorRGBA stringToColor( String color ) {
        int colorArgb = (int)Long.parseUnsignedLong(color, 16);
        if( (colorArgb & 0xFF000000) == 0 ) {
            // Add a full alpha
            colorArgb |= 0xFF000000;
        }
        return new ColorRGBA().fromIntARGB(colorArgb);
    }

    protected void setColor( String color ) {
        this.color = stringToColor(color);
    }

    public ColorRGBA getColor() {
        return color;
    }

    /**
     * Splits on commas followed by optional whitespace. For example, "human, elf" gives two races.
     */
    protected void setRaces( String csv ) {
        String[] tokens = csv.split(",\\s*");
        this.races = new HashSet<String>(Arrays.asList(tokens));
    }

    public Set<String> getRaces() {
        return races;
    }

    /**
     * Null fields are omitted from the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("name", name)
            .add("description", description)
            .add("color", color)
            .add("races", races)
            .toString();
    }
}
