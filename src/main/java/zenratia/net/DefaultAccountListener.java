/*
 * Implements all three AccountListener callbacks with empty bodies; a subclass can override just
 * the ones it handles.
 */
package zenratia.net;

import java.util.List;

public class DefaultAccountListener implements AccountListener {

    public DefaultAccountListener() {
    }

    @Override
    public void challenge( String randomSalt, List<String> caps ) {
    }

    @Override
    public void loginStatus( boolean loggedIn, String message ) {
    }

    @Override
    public void accountStatus( boolean success, String message ) {
    }
}
