package zenratia.text.md;

/**
 *  A bullet list item, a line starting with '-' or '*':
 *  - some item
 *  Following plain lines are appended to the item, separated by a space.
 */
public class BulletElement extends TextElement {

    /**
     * Only the first character is dropped. append trims the spaces after it.
     */
    public BulletElement( String line ) {
        // Drop the bullet character itself
        append(line.substring(1));
    }
}
