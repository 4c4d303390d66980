/*
 * A persistent entity component carrying the name of a sound resource as one string.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The sound that an object makes, as the name of the sound resource.
 */
public class SoundInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(SoundInfo.class);

    /**
     * StringType declares a maximum length of 80 for this string when the component is persisted,
     * so sound names must stay within it.
     */
    @StringType(maxLength=80)
    private String sound;

    private SoundInfo() {
    }

    public SoundInfo( String sound ) {
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("sound", sound)
                .toString();
    }
}
