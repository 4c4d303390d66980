/*
 * Cuts text into lines and turns each line into a markdown element kept in order. One current
 * element carries over between lines and between append calls. Plain lines that follow a text,
 * highlight or bullet line go to that element's append until a blank, header, image or directive
 * line clears it. A line split across two append calls counts as two lines.
 */
package zenratia.text.md;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkdownBuffer implements Iterable<MdElement> {
    
    static Logger log = LoggerFactory.getLogger(MarkdownBuffer.class);
    
    private List<MdElement> elements = new ArrayList<MdElement>();
    private MdElement currentElement;

    public MarkdownBuffer() {
    }
    
    public MarkdownBuffer( String text ) {
        append(text);
    }

    @Override
    public Iterator<MdElement> iterator() {
        return elements.iterator();
    }
    
    public int size() {
        return elements.size();
    }

    /**
     * Only '\n' ends a line; '\r' is passed over by the loop. Text after the last '\n' still
     * becomes a line, and text ending in '\n' adds no empty line. "a\n\nb" gives "a", "", "b", and
     * the blank line closes "a" so "b" starts a new element.
     */
    public void append( String text ) {
        int length = text.length();
        int start = 0;
                
        for( int i = 0; i < length; i++ ) {
            char c = text.charAt(i);
            if( c == '\r' ) {
                continue;
            } else if( c == '\n' ) {
                String line = text.substring(start, i);
                start = i + 1;                
                appendLine(line);                
            }
        } 
        if( start < length ) {
            String line = text.substring(start);
            appendLine(line);
        }           
    }
    
    protected void appendLine( String line ) {
        
        // Returning here also means every later test sees at least one character, so charAt(0) has
        // something to read.
        if( line.trim().length() == 0 ) {
            // Blank lines end anything, basically we reset
            // our current element.
            currentElement = null;
            return;
        } 
                
        // Header lines stand alone. Clearing the current element makes the next plain line start a
        // new text element.
        if( line.charAt(0) == '#' ) {
            elements.add(new HeaderElement(line));
            currentElement = null;
            return;
        } 
 
        // A line starting with '=' becomes the current element, so plain lines that follow go to
        // its append instead of to a new text element.
        if( line.charAt(0) == '=' ) { 
            currentElement = new HighlightElement(line);
            elements.add(currentElement);
            return;
        } 
 
        // Only '-' or '*' in the first column counts; an indented bullet falls through to the
        // image, directive and text checks.
        if( line.charAt(0) == '-' || line.charAt(0) == '*'  ) {
            currentElement = new BulletElement(line);
            elements.add(currentElement);
            return;
        } 
              
        MdElement newElement = null;
        
        // Must come before the plain text check.
        if( (newElement = ImageElement.matches(line)) != null ) {
            elements.add(newElement);
            currentElement = null;
            return;            
        }

        if( (newElement = DirectiveElement.matches(line)) != null ) {
            elements.add(newElement);
            currentElement = null;
            return;            
        }
                
        // Assume plain text.        
        if( currentElement == null ) {
            currentElement = new TextElement();
            elements.add(currentElement);
        }
        
        // Append the line to the current element
        currentElement.append(line);
    }
}
