package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Represents a session with a specific character.
 */
public interface CharacterSession {

    /**
     *  Asks the server to create a character in the associated
     *  world with the specified name and optional
     *  set of additional character attributes (such as sex,
     *  body build, etc.).
     *
     *  @return The entity ID of the new character.
     */
    public EntityId createCharacter( String name, EntityComponent... extraData );

    /**
     *  Asks the server to update the specified character.
     */
    @Asynchronous(reliable=true)
    public void updateCharacter( EntityId characterId, EntityComponent... data );

    /**
     *  Returns the shapeId of the specific XML 'priming' shape that will
     *  draw the specified character. This only takes into account the
     *  various filters from EntityComponentFilters like
     *  ShowHelmFilter to determine which base shape to return.
     */
    public String getCharacterPreviewShapeId( EntityComponent... extraData );
}
