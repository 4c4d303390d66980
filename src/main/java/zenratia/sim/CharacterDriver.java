package zenratia.sim;

/**
 *  Notifies drivers of attachment changes.
 *
 */
public interface CharacterDriver 
{
    /**
     * Called with the attachment name each time an attached part is created on the driven body.
     */
    public void updateAttachment( String attachmentName, BodyAttachment att );
}
