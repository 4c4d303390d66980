/*
 * Resolves a text id by trying a country-specific location before the plain one, and leaves the
 * actual fetch to subclasses through load.
 */
package zenratia.text;

import com.google.common.base.Strings;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTextDb implements TextDb {
    
    static Logger log = LoggerFactory.getLogger(AbstractTextDb.class);
    
    public AbstractTextDb() {
    }

    @Override
    public String getText( String id, Locale locale ) {
        // A null or empty id returns null without calling load.
        if( Strings.isNullOrEmpty(id) ) {
            return null;
        }
        // Uses the country, not the language: Locale.US makes the first try "US/" + id, while a
        // locale with no country goes straight to the plain id.
        String code = locale == null ? "" : locale.getCountry();
        if( code.length() != 0 ) {
            // Try locale first
            String result = load( code + "/" + id );
            if( result != null ) {
                return result;
            }
        }
    
        // Then no locale
        return load( id );
    }

    protected abstract String load( String location );    
}
