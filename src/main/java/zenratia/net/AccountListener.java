package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

import java.util.List;

/**
 *  The client-side callback of the account session: the server
 *  answers knock(), login() and createAccount() through it.
 */
public interface AccountListener {

    /**
     *  Asks the client to log in with the listed credential types,
     *  for example "token" or "password".
     */
    @Asynchronous(reliable=true)
    public void challenge( String randomSalt, List<String> caps );

    /**
     * This is sent reliably but asynchronously, so the server does not wait for the client to
     * handle it.
     */
    @Asynchronous(reliable=true)
    public void loginStatus( boolean loggedIn, String message );

    /**
     * It is reliable and asynchronous like loginStatus, so the caller gets no return value.
     */
    @Asynchronous(reliable=true)
    public void accountStatus( boolean success, String message );
}
