package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Game-wide constants shared by the server systems.
 */
public class GameConstants {

    /**
     *  Stored into a new world's info and compared on every later load.  Change it whenever
     *  a stored world format (entities, cells, columns, tiles) changes in an incompatible way,
     *  so that an old world is refused instead of being misread.
     */
    public static final String WORLD_DB_VERSIONS = "1";

    /**
     *  Bins physics objects (SpawnPosition) by world column: 32x32 blocks across and one
     *  cell over the whole world height, so a SpawnPosition bin id is the id of the column
     *  that the object stands in (zones and agent activation look bins up by ColumnId).
     */
    public static final Grid PHYSICS_GRID = new Grid(32, 1024, 32);

    /**
     *  Bins large objects (claims and the like) in cells of 2x2 columns.
     */
    public static final Grid LARGE_OBJECT_GRID = new Grid(64, 1024, 64);

    /**
     *  Gravity on land in blocks per second squared, pointing down.  With the player's jump
     *  speed of 9 this gives a jump of about two blocks.
     */
    public static final Vec3d DEFAULT_GRAVITY = new Vec3d(0, -20, 0);

    /**
     *  The weaker pull felt while swimming.
     */
    public static final Vec3d WATER_GRAVITY = new Vec3d(0, -2, 0);

    /**
     *  How many zones around a player's zone are sent to that player, per axis.
     */
    public static final Vec3i ZONE_RADIUS = new Vec3i(2, 1, 2);
}
