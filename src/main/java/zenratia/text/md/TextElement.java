package zenratia.text.md;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A paragraph of plain text.  Its lines are joined with a single space, as
 *  in markdown, where a single line break does not end a paragraph.
 */
public class TextElement implements MdElement {

    static Logger log = LoggerFactory.getLogger(TextElement.class);

    private StringBuilder text = new StringBuilder();

    public TextElement() {
    }

    @Override
    public void append( String s ) {
        // Blank or all-space pieces add nothing, not even a separator.
        s = s.trim();
        if( s.isEmpty() ) {
            return;
        }
        // The space goes only between pieces: appending " a " and then "b" gives "a b".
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
