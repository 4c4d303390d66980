package zenratia.world;

import com.simsilica.es.StringIndex;

import zenratia.mblock.SubstanceTypeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Registers the strings that every world shares with its clients in the
 *  entity data's string index: the substance type names, which
 *  SubstanceCounter components refer to by string id.  Clients only look
 *  strings up, so these must exist before anyone asks.
 */
public class WorldStringInitializer {

    static Logger log = LoggerFactory.getLogger(WorldStringInitializer.class);

    private WorldStringInitializer() {
    }

    public static void initializeStrings( WorldManager world ) {
        StringIndex strings = world.getEntityData().getStrings();
        int count = 0;
        for( String name : SubstanceTypeIndex.getNames() ) {
            // Passing true creates the id if the name is missing; a name already present keeps its
            // id.
            strings.getStringId(name, true);
            count++;
        }
        // The count includes names that were already registered before this call.
        log.info("Registered " + count + " substance names");
    }
}
