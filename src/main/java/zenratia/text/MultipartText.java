package zenratia.text;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Represents some multiple sections of text split apart
 *  by [section name] container lines.
 */
public class MultipartText {
 
    static Logger log = LoggerFactory.getLogger(MultipartText.class);

    // Matches a whole "[section name]" line, capturing the trimmed name
    private static final Pattern SECTION_PATTERN = Pattern.compile("(?m)^\\[\\s*(.*?)\\s*]$");
    
    private Map<String, String> parts = new HashMap<>();
    
    public MultipartText( String text ) {
        this.parts = parseParts(text);
    }
    
    /**
     * Text before the first header is stored under the null key only if it is non-blank. Every
     * section body is trimmed, and a repeated name keeps the last body.
     */
    public static Map<String,String> parseParts( String text ) {
        Map<String, String> results = new HashMap<>();
        
        String section = null;
        int last = 0;
        Matcher m = SECTION_PATTERN.matcher(text);
        while( m.find() ) {
            String previous = text.substring(last, m.start()).trim();
            if( section == null ) {
                // Don't add the content unless there is some
                if( previous.length() > 0 ) {                        
                    results.put(section, previous);
                }
            } else {
                // Section is not nullable by defn
                results.put(section, previous);
            }
            section = m.group(1);            
            last = m.end();
        }      
        // The last section's body is stored only if characters follow its header. A trailing
        // header with nothing after it is therefore left out, and text with no headers at all is
        // stored under null.
        if( last < text.length() ) {
            String previous = text.substring(last).trim();
            results.put(section, previous);
        }
        
        return results;
    }
    
    public String get( String part ) {
        return parts.get(part);
    }
}
