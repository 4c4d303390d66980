package zenratia.text.md;

/**
 *  Highlighted text, a line like:
 *  ==Some important text==
 *  The '=' markers at either end are dropped.  Following plain lines are
 *  appended to it, separated by a space.
 */
public class HighlightElement extends TextElement {

    public HighlightElement( String line ) {
        // Any number of '=' are dropped at each end: "==x==" gives "x". A line of only '=' leaves
        // empty text, which append ignores.
        String s = line.trim();
        int start = 0;
        int end = s.length();
        while( start < end && s.charAt(start) == '=' ) {
            start++;
        }
        while( end > start && s.charAt(end - 1) == '=' ) {
            end--;
        }
        append(s.substring(start, end));
    }
}
