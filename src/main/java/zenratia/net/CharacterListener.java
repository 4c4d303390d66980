package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  The listener for character availability actions.  An
 *  account session can request characters and this will prompt
 *  a characterListener to subsequently be associated with
 *  the session for when the character becomes available.
 *  Characters may take time to be created and this listener
 *  will be notified when the characters become available.
 */
public interface CharacterListener {
    /**
     * Reliable asynchronous call: the caller does not wait, but delivery is guaranteed.
     */
    @Asynchronous(reliable=true)
    public void sessionAvailable();
}
