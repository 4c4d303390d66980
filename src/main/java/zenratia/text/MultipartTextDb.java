package zenratia.text;

import java.util.Locale;

/**
 *  A TextDb wrapper that handles section markers as part ids.
 *  I.e. asking for "item#part" would ask for "item" from
 *  the delegate and parse "part" out of the result.
 */
public class MultipartTextDb implements TextDb {

    private TextDb delegate;

    public MultipartTextDb( TextDb delegate ) {
        this.delegate = delegate;
    }

    @Override
    public String getText( String id, Locale locale ) {
        // Splits at the first '#', so "item#a#b" asks for part "a#b" of "item". A null id throws
        // NullPointerException.
        int split = id.indexOf("#");
        if( split < 0 ) {
            return delegate.getText(id, locale);
        }
        
        // else it is a partial request
        String part = null;
        part = id.substring(split + 1);
        id = id.substring(0, split);        
        String text = delegate.getText(id, locale);
        if( text == null ) {
            return null;
        }
        
        // The parsed text is not cached; it is parsed on every request.
        MultipartText mp = new MultipartText(text);
        return mp.get(part);

        
    }
 
}
