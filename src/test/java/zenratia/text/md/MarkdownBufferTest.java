/*
 * Parses one markdown text holding each supported element with MarkdownBuffer and checks the
 * elements it yields in order. Eleven lines yield eight elements. A "=" line and the line after it
 * form one highlight, and two plain lines form one paragraph joined by a space. A leading "-" or
 * "*" makes a list item, and a "{name}" prefix makes a directive.
 */
package zenratia.text.md;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class MarkdownBufferTest {

    @Test
    public void parsesEachKindOfElement() {
        MarkdownBuffer buffer = new MarkdownBuffer(
                "## Title\n"
              + "= Important\n"
              + "still important\n"
              + "\n"
              + "- first\n"
              + "* second\n"
              + "![Alt](images/a.png \"Tip\"){width=64}\n"
              + "![Map of the valley](Interface/map.png)\n"
              + "{center} Middle\n"
              + "A paragraph\n"
              + "on two lines.\n");
        List<MdElement> list = new ArrayList<>();
        // forEach hands out the parsed elements in text order, so list indexes match the lines
        // above.
        buffer.forEach(list::add);
        assertEquals(8, buffer.size());

        HeaderElement header = (HeaderElement)list.get(0);
        assertEquals(2, header.getLevel());
        assertEquals("Title", header.getText());
        assertInstanceOf(HighlightElement.class, list.get(1));
        assertTrue(list.get(1).getText().contains("Important"));
        assertTrue(list.get(1).getText().contains("still important"));
        assertEquals("first", list.get(2).getText());
        assertEquals("second", list.get(3).getText());
        ImageElement image = (ImageElement)list.get(4);
        assertEquals("images/a.png", image.getImagePath());
        assertEquals("Tip", image.getToolTip());
        // The {width=64} suffix becomes a style read back as a string; "0" is only the fallback.
        assertEquals("64", image.getStyle("width", "0"));
        // The tool tip may be left out
        ImageElement map = (ImageElement)list.get(5);
        assertEquals("Map of the valley", map.getAltText());
        assertEquals("Interface/map.png", map.getImagePath());
        assertNull(map.getToolTip());
        // The "{center}" prefix becomes the directive name and the rest of the line its text.
        DirectiveElement directive = (DirectiveElement)list.get(6);
        assertEquals("center", directive.getDirective());
        assertEquals("Middle", directive.getText());
        assertEquals("A paragraph on two lines.", list.get(7).getText());
    }
}
