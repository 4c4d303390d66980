/*
 * Holds one body style read from a table row: race id, model and clothing names, plus skin and
 * hair colors. The colors arrive as hex text and become ColorRGBA through stringToColor.
 */
package zenratia.character;

import com.google.common.base.MoreObjects;
import com.jme3.math.ColorRGBA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds information about a particular style of body/model.
 *
 */
public class BodyConfig {

    static Logger log = LoggerFactory.getLogger(BodyConfig.class);

    private String raceId;
    private String model;
    private String clothing;
    private ColorRGBA skinColor;
    private ColorRGBA hairColor;

    public BodyConfig() {
    }

    public String getRaceId() {
        return raceId;
    }

    public String getModel() {
        return model;
    }

    public String getClothing() {
        return clothing;
    }

    /**
     * Parses the text as unsigned hex and keeps the low 32 bits as ARGB. If the alpha byte is zero
     * it is forced to full, so "8B4513" gives 0xFF8B4513, an opaque color. A value with an
     * explicit zero alpha, such as "008B4513", is made opaque the same way. Non-hex text throws
     * NumberFormatException.
     */
    protected static ColorRGBA stringToColor( String color ) {
        int colorArgb = (int)Long.parseUnsignedLong(color, 16);
        if( (colorArgb & 0xFF000000) == 0 ) {
            // Add a full alpha
            colorArgb |= 0xFF000000;
        }
        return new ColorRGBA().fromIntARGB(colorArgb);
    }

    /**
     * Takes the raw table text rather than a color so records can set it directly.
     */
    protected void setSkinColor( String color ) {
        this.skinColor = stringToColor(color);
    }

    public ColorRGBA getSkinColor() {
        return skinColor;
    }

    protected void setHairColor( String color ) {
        this.hairColor = stringToColor(color);
    }

    public ColorRGBA getHairColor() {
        return hairColor;
    }

    /**
     * Null fields are left out of the output, so a config with no colors prints only its names.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("raceId", raceId)
            .add("model", model)
            .add("clothing", clothing)
            .add("skinColor", skinColor)
            .add("hairColor", hairColor)
            .toString();
    }
}
