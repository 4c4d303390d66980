package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.es.MovementInput;

/**
 *  Represents an in-game session with an entity in Zenratia.  Has
 *  the ability to apply MovementInput and execute various
 *  actions as defined by the action system.
 */
public interface GameSession {

    /**
     *  Returns the ID of the 'permanent' character associated with this
     *  session.
     */
    public EntityId getCharacter();

    /**
     *  Returns the current avatar being driven by this session.  The
     *  avatar will often be the same as the character.
     */
    public EntityId getAvatar();
    
    /**
     * Unreliable delivery, since a newer movement input replaces a lost one.
     */
    @Asynchronous(reliable=false)
    public void setMovementInput( MovementInput input );

    /**
     *  Asks the server to execute the specified shell command
     *  for this this session.
     */
    @Asynchronous(reliable=true)
    public void executeShell( String serializedCommand );

    /**
     *  Asks the server to execute the specified command
     *  for this session.
     *
     *  @param commandId the numerical identifier for the command
     *  @param target the entity upon which to evaluate the command
     *                or EntityId.NULL_ID if the command has no target.
     *  @param args any arguments required for the command.
     */
    @Asynchronous(reliable=true)
    public void executeCommand( int commandId, EntityId target, Object... args );
    /**
     * The string overloads of executeCommand and runAction are synchronous and wait for the call
     * to complete.
     */
    public void executeCommand( String commandId, EntityId target, Object... args );

    /**
     *  Asks the server to run the specified action for this
     *  this session.
     *
     *  @param entity the entity on which to run the action,
     *                  if not NULL_ID then the action is validated
     *                  that it is actually an entity-action, meaning
     *                  it implements getEntities().
     *  @param actionId the numerical identifier for the action
     *  @param args the arguments for the action, if any
     */
    @Asynchronous(reliable=true)
    public void runAction( EntityId entity, int actionId, Object... args );
    public void runAction( EntityId entity, String action, Object... args );
    
    @Asynchronous(reliable=true)
    public void runActionIfExists( EntityId entity, int actionId, Object... args );
    public void runActionIfExists( EntityId entity, String action, Object... args );
    
    public byte[] getCellArrayBytes( long blobId );
    public CellArray getCellArray( CellArrayId arrayId );
    
    /**
     * The byte overloads carry the transient cell or assembly data that is not serialized with the
     * data object.
     */
    @Asynchronous(reliable=true)
    public void saveBlueprintData( BlueprintData data, byte[] cellData );
    public void saveBlueprintData( BlueprintData data );
    
    @Asynchronous(reliable=true)
    public void saveAssemblyBlueprintData( AssemblyBlueprintData data, byte[] assemblyData );
    public void saveAssemblyBlueprintData( AssemblyBlueprintData data );

    @Asynchronous(reliable=true)
    public void saveClothingData( ClothingData data, byte[] cellData );
    public void saveClothingData( ClothingData data );
}
