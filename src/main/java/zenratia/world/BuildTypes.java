package zenratia.world;

/**
 *  The building setup shared by every high resolution tile: WorldManager puts
 *  one instance on each of them under BuildTypes.class, so that anything
 *  working on a tile can reach it.  It holds no settings yet.
 */
public class BuildTypes {

    /**
     * There are no fields yet, so every instance is the same and tiles gain nothing from holding
     * it beyond its class.
     */
    public BuildTypes() {
    }
}
