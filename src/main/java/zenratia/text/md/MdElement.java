package zenratia.text.md;

/**
 * One parsed markdown block. Elements that cannot grow throw from append().
 */
public interface MdElement {

    /**
     *  Returns the text of the element.
     */
    public String getText();
 
    /**
     *  Appends the extra text to this item.
     */
    public void append( String s );           
}
