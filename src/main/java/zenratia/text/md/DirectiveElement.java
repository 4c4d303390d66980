/*
 * Recognises a line that starts with a brace-wrapped directive, such as "{center} Hello", and
 * keeps the directive and the trimmed text after it. MarkdownBuffer tries this match on each
 * non-blank line after the image match fails. The element is complete once built, so append()
 * throws.
 */
package zenratia.text.md;

import com.google.common.base.MoreObjects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Parses something like this:
 *  {some-directive} other-text
 *  This is valid but has no home in the original markdown spec.
 */

public class DirectiveElement implements MdElement {

    static Logger log = LoggerFactory.getLogger(DirectiveElement.class);



    /**
     * The non-greedy group with \s* on both sides trims the directive, so "{ center }" yields
     * "center" and "{}" yields "". The first closing brace ends the match.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("(?:\\{\\s*(.*?)\\s*\\})");

    private String directive;
    private String text;

    public DirectiveElement( String directive, String text ) {
        this.directive = directive;
        this.text = text;
    }

    /**
     * Returns null unless the line starts with the pattern. lookingAt anchors at the first
     * character but doesn't need the whole line to match, so " {x}" with a leading space fails.
     * "{center} Hello " gives directive "center" and text "Hello", and a bare "{center}" gives
     * text "".
     */
    public static DirectiveElement matches( String line ) {

        Matcher m = DIRECTIVE.matcher(line);
        if( m.lookingAt() == false )
            return null;

        // Grab the rest of the text, if there is any
        String s = "";
        if( m.end() < line.length() ) {
            s = line.substring(m.end()).trim();
        }
        return new DirectiveElement(m.group(1), s);
    }

    @Override
    public void append( String s ) {
        throw new UnsupportedOperationException("append() not supported for directive elements");
    }

    @Override
    public String getText() {
        return text;
    }

    public String getDirective() {
        return directive;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("directive", directive)
            .add("text", text)
            .toString();
    }
}
