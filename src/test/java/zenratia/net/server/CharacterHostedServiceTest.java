/*
 * Uses a logged-in test client to create a character, update it and ask for its preview, checking
 * the results in the server's entity data.
 */
package zenratia.net.server;

import org.junit.jupiter.api.Test;

import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;


import zenratia.es.HairColor;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.net.TestClient;

import static org.junit.jupiter.api.Assertions.*;

public class CharacterHostedServiceTest {

    @Test
    public void createsUpdatesAndPreviewsCharacters() throws Exception {
        try( TestClient c = TestClient.loggedIn() ) {
            assertNotNull(c.await("character session"));
            EntityData ed = TestServer.getEntityData();
            // The race is built through the client's entity data and is later compared to the
            // component the server stored.
            Race human = Race.create("human", c.entities.getEntityData());

            // createCharacter returns the new id, and its components are read at once with no
            // waiting.
            EntityId ch = c.characters.createCharacter("Ann", human, new SkinColor(0xffc8a07d));
            assertEquals("Ann", ed.getComponent(ch, Name.class).getName());
            assertEquals(c.accounts.getUserEntity(), ed.getComponent(ch, CreatedBy.class).getCreatorId());
            assertEquals("PlayerCharacter", ed.getComponent(ch, ObjectTypeInfo.class).getTypeName(ed));
            assertEquals(human, ed.getComponent(ch, Race.class));

            c.characters.updateCharacter(ch, new HairColor(0xff4a3020));
            // Updates take effect later, so the check polls for up to 5 seconds.
            assertTrue(TestServer.waitFor(5, () -> new HairColor(0xff4a3020).equals(ed.getComponent(ch, HairColor.class))));
            // Another user's character is not updated
            EntityId other = ed.createEntity();
            // This entity is marked as made by another new entity, not by the logged-in user.
            ed.setComponent(other, new CreatedBy(ed.createEntity()));
            c.characters.updateCharacter(other, new HairColor(1));
            // Waiting for this later update to show gives the call for the other entity time to be
            // handled before its absence is checked.
            c.characters.updateCharacter(ch, new HairColor(2));
            assertTrue(TestServer.waitFor(5, () -> new HairColor(2).equals(ed.getComponent(ch, HairColor.class))));
            assertNull(ed.getComponent(other, HairColor.class));

            // The default clothing that the human body config names, then the colour and the body
            String preview = c.characters.getCharacterPreviewShapeId(human, new SkinColor(0xffc8a07d));
            // The preview id joins three parts with commas: a fabric file, the skin colour's last
            // six hex digits, and the rig path.
            assertTrue(preview.matches("\\w+\\.fab,c8a07d\\.sc,human/female/human-female\\.rig"), preview);
        }
    }
}
