package zenratia.world;

import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.db.ColumnDb;

/**
 *  The world as physics sees it: cells read straight from a column DB without
 *  the lighting stages, and without telling any column listeners about
 *  changes.  A cell written here is stored in the column DB, so it is saved
 *  with its column.
 */
public class PhysicalWorld extends DefaultWorld {

    public PhysicalWorld( ColumnDb colDb, int maxY ) {
        // maxY goes straight to DefaultWorld; this class adds no behaviour of its own.
        super(colDb, maxY);
    }
}
