/*
 * Implements every GameSessionListener callback as an empty method, so a subclass overrides only
 * the notifications it cares about and ignores the rest.
 */
package zenratia.net;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

public class DefaultGameSessionListener implements GameSessionListener {

    public DefaultGameSessionListener() {
    }
    
    @Override
    public void setAvatar( EntityId avatar ) {
    }

    @Override
    public void newConsoleMessage( String msg ) {
    }
    
    @Override
    public void showPrompt( EntityId target, PromptType type, String prompt ) {
    }

    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options ) {
    }

    /**
     * Does not delegate to the two-argument showOptions; a subclass that wants both forms handled
     * must override each one.
     */
    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
    }

    @Override
    public void openContainer( EntityId container ) {
    }

    @Override
    public void closeContainer( EntityId container ) {
    }
    
}
