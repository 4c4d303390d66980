package zenratia.text.md;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A bullet list item, a line starting with '-' or '*':
 *  - some item
 *  Following plain lines are appended to the item, separated by a space.
 */
public class BulletElement implements MdElement {

    static Logger log = LoggerFactory.getLogger(BulletElement.class);

    private StringBuilder text = new StringBuilder();

    public BulletElement( String line ) {
        // Drop the bullet character itself
        text.append(line.substring(1).trim());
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
