/*
 * Recognises a line that starts with a markdown image and splits it into alt text, path, an
 * optional quoted tool tip, an optional brace-wrapped style string and any text that follows. The
 * constructor stores trimmed values and parses the style string into a key=value map. getStyle
 * reads that map with a fallback default. Like the directive element, it is complete once built
 * and rejects append().
 */
package zenratia.text.md;

import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Parses something like this:
 *  ![alt text](imagePath "tool tip"){some-style}
 *  Note: the {some-style} part is not valid with real Markdown; it
 *  holds key=value style settings.
 */

public class ImageElement implements MdElement {

    static Logger log = LoggerFactory.getLogger(ImageElement.class);



    /**
     * The quoted tool tip inside the parentheses is optional.
     */
    private static final Pattern IMAGE = Pattern.compile("!\\[(.*?)\\]\\((.*?)(?:\\s\"(.*?)\")?\\)(?:\\{(.*?)\\})?");
    /**
     * A key is a run of word characters and a value runs up to the next whitespace. "width=50%
     * float = left" yields width→50% and float→left. Spaces around '=' are allowed.
     */
    private static final Pattern STYLE = Pattern.compile("\\s*(\\w+?)\\s*=\\s*(\\S+)");

    private String altText;
    private String imagePath;
    private String toolTip;
    private String style;
    private String after;

    private Map<String,String> styleMap;

    /**
     * altText, imagePath and after are trimmed without a null check, so they must be non-null.
     * matches() meets this because groups 1 and 2 always take part in a match and the trailing
     * text defaults to "".
     */
    protected ImageElement( String altText, String imagePath, String toolTip, String style, String after ) {
        this.altText = altText.trim();
        this.imagePath = imagePath.trim();
        // An image without a tool tip keeps a null one.
        this.toolTip = toolTip == null ? null : toolTip.trim();

        this.after = after.trim();

        if( style != null ) {
            this.style = style.trim();
            // The length test uses the untrimmed style, so "{ }" stores style "" and an empty map.
            // Only a missing brace group leaves styleMap null.
            if( style.length() > 0 )
                this.styleMap = parseStyle(style);
        }
    }

    /**
     * Returns null unless the line starts with the image syntax. A tool tip needs whitespace and
     * then quotes just before ')'. For ![cat](img/cat.png "A cat"){width=64} Meow the groups give
     * alt "cat", path "img/cat.png", tip "A cat", style "width=64" and text "Meow".
     */
    public static ImageElement matches( String line ) {

        Matcher m = IMAGE.matcher(line);
        if( m.lookingAt() == false )
            return null;

        // Grab the rest of the text, if there is any
        String s = "";
        if( m.end() < line.length() ) {
            s = line.substring(m.end()).trim();
        }

        return new ImageElement( m.group(1), m.group(2), m.group(3), m.group(4), s );
    }

    /**
     * Uses find, so text that isn't key=value is skipped. A repeated key keeps its last value.
     */
    public static Map<String,String> parseStyle( String style ) {
        if( log.isTraceEnabled() )
            log.trace("parseStyle(" + style + ") with:" + STYLE.pattern());
        Map<String,String> result = new HashMap<String,String>();
        Matcher m = STYLE.matcher(style);
        while(m.find()) {
            if( log.isTraceEnabled() )
                log.trace("found[" + m.group(1) + "][" + m.group(2) + "]");
            result.put(m.group(1), m.group(2));
        }
        return result;
    }

    @Override
    public void append( String s ) {
        throw new UnsupportedOperationException("append() not supported for image elements");
    }

    @Override
    public String getText() {
        return after;
    }

    public String getAltText() {
        return altText;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getToolTip() {
        return toolTip;
    }

    public Map<String,String> getStyleMap() {
        return styleMap;
    }

    /**
     * Falls back to defaultValue both when there was no style block (styleMap null) and when the
     * key is absent.
     */
    public String getStyle( String key, String defaultValue ) {
        String val = styleMap == null ? null : styleMap.get(key);
        return val == null ? defaultValue : val;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("altText", altText)
            .add("imagePath", imagePath)
            .add("toolTip", toolTip)
            .add("styleMap", styleMap)
            .add("text", after)
            .toString();
    }
}
