/*
 * Holds a character's two name parts in a persistent entity component; both parts are set when it
 * is built and are only read afterwards.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The first and last name of a character.
 */
public class CharacterName implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(CharacterName.class);

    /**
     * Caps the stored length of each name part at 40 characters when the component is persisted.
     */
    @StringType(maxLength=40)
    private String firstName;
    @StringType(maxLength=40)
    private String lastName;

    /**
     * Left empty for reflection-based creation, which fills the fields afterwards.
     */
    private CharacterName() {
    }

    public CharacterName( String firstName, String lastName ) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("firstName", firstName)
                .add("lastName", lastName)
                .toString();
    }
}
