/*
 * Skin tone entry with a name, a description, a color parsed from hex text and the set of race
 * names it applies to.
 */
package zenratia.character;

import com.google.common.base.MoreObjects;
import com.jme3.math.ColorRGBA;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkinTone {

    static Logger log = LoggerFactory.getLogger(SkinTone.class);

    private String name;
    private String description;
    private ColorRGBA color;
    private Set<String> races;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    protected static ColorRGBA stringToColor( String color ) {

        // Parsing as an unsigned long and then narrowing keeps the low 32 bits, so all eight hex
        // digits, alpha included, fit.
        int colorArgb = (int)Long.parseUnsignedLong(color, 16);

        // Add opaque if alpha channel info not fully included
        if( (colorArgb & ~0xffffff) == 0 ) {
            colorArgb |= 0xff000000;
        }

        return new ColorRGBA().fromIntARGB(colorArgb);
    }

    protected void setColor( String color ) {
        this.color = stringToColor(color);
    }

    public ColorRGBA getColor() {
        return color;
    }

    protected void setRaces( String csv ) {
        // Splits on commas and any whitespace after them, so "elf, dwarf" gives {elf, dwarf};
        // spaces before a comma stay in the token.
        String[] tokens = csv.split(",\\s*");
        this.races = new HashSet<>(Arrays.asList(tokens));
    }

    public Set<String> getRaces() {
        return races;
    }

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
