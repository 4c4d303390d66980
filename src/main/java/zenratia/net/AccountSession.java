package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

import java.util.Map;

/**
 * Remote account calls; the asynchronous methods return immediately and deliver their results
 * through listeners.
 */
public interface AccountSession {
	
    @Asynchronous(reliable=true)
    public void knock();    
    
    @Asynchronous(reliable=true)
    public void login( String userName, Map<String,Object> loginData );

    @Asynchronous(reliable=true)
    public void createAccount( String userName, Map<String,Object> loginData );
    
    /**
     *  Returns the global userId for this account.
     */
    public EntityId getUserEntity();
    
    /**
     *  Asks the server to enter the specified world entity.  Does not
     *  actually start any processing but looks up and stores internally
     *  if the entity is valid and the account has permission to enter.
     *  Calling this a second time is essentially 'enter the same world'
     *  and will have no effect if the account is already in the same world.
     */
    public void enterWorld( EntityId worldEntityId );
    
    /**
     *  Returns the entity ID of the current world for this account.
     *  This will be set after the server acknowledges an enterWorld()
     *  request.
     */
    public EntityId getWorldEntity();

}
