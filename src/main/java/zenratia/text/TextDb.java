package zenratia.text;

import java.util.Locale;

/**
 *  An interface definition for locale-sensitive text data collection.
 */
public interface TextDb {
 
    public String getText( String id, Locale locale );
}
