package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  Listens for stateful changes as well as for short-lived notications
 *  that must be sent by the server to an attached client.
 */
public interface GameSessionListener {

    /**
     * All of these notifications are unreliable asynchronous calls, so they may be dropped or
     * arrive out of order.
     */
    @Asynchronous
    public void setAvatar( EntityId avatar );

    @Asynchronous
    public void newConsoleMessage( String msg );
    
    @Asynchronous
    public void showPrompt( EntityId target, PromptType type, String prompt );

    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options );

    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption );
    
    @Asynchronous
    public void openContainer( EntityId container );
    
    @Asynchronous
    public void closeContainer( EntityId container );
}
