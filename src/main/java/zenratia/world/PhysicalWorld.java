package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.World;
import com.simsilica.mworld.db.ColumnDb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The world as physics sees it: cells read straight from a column DB without
 *  the lighting stages, and without telling any column listeners about
 *  changes.  A cell written here is stored in the column DB, so it is saved
 *  with its column.
 */
public class PhysicalWorld implements World {

    static Logger log = LoggerFactory.getLogger(PhysicalWorld.class);

    private static final int MASK = 31;

    private final ColumnDb colDb;
    private final int maxY;

    public PhysicalWorld( ColumnDb colDb, int maxY ) {
        this.colDb = colDb;
        this.maxY = maxY;
    }

    @Override
    public int getMaxY() {
        return maxY;
    }

    @Override
    public LeafData getWorldLeaf( Vec3d world ) {
        if( world.y < 0 || world.y >= maxY ) {
            return null;
        }
        return colDb.getColumn(ColumnId.fromWorld(world)).getLeafData((int)Math.floor(world.y));
    }

    @Override
    public int getWorldCell( Vec3d world ) {
        LeafData leaf = getWorldLeaf(world);
        if( leaf == null ) {
            return 0;
        }
        return leaf.getCell((int)Math.floor(world.x) & MASK, (int)Math.floor(world.y) & MASK,
                            (int)Math.floor(world.z) & MASK);
    }

    @Override
    public void setWorldCell( Vec3d world, int value ) {
        if( world.y < 0 || world.y >= maxY ) {
            log.warn("Ignoring cell outside the world at:" + world);
            return;
        }
        ColumnData column = colDb.getColumn(ColumnId.fromWorld(world));
        column.getLeafData((int)Math.floor(world.y)).setCell((int)Math.floor(world.x) & MASK,
                                                             (int)Math.floor(world.y) & MASK,
                                                             (int)Math.floor(world.z) & MASK, value);
        colDb.storeColumn(column);
    }
}
