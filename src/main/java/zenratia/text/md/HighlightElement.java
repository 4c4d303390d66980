package zenratia.text.md;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Highlighted text, a line like:
 *  ==Some important text==
 *  The '=' markers at either end are dropped.  Following plain lines are
 *  appended to it, separated by a space.
 */
public class HighlightElement implements MdElement {

    static Logger log = LoggerFactory.getLogger(HighlightElement.class);

    private StringBuilder text = new StringBuilder();

    public HighlightElement( String line ) {
        String s = line.trim();
        int start = 0;
        int end = s.length();
        while( start < end && s.charAt(start) == '=' ) {
            start++;
        }
        while( end > start && s.charAt(end - 1) == '=' ) {
            end--;
        }
        text.append(s.substring(start, end).trim());
    }

    @Override
    public void append( String s ) {
        s = s.trim();
        if( s.isEmpty() ) {
            return;
        }
        if( text.length() > 0 ) {
            text.append(' ');
        }
        text.append(s);
    }

    @Override
    public String getText() {
        return text.toString();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("text", text)
            .toString();
    }
}
