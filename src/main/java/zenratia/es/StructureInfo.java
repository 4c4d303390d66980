package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.TileId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Component that defines an entity as a structure based on another
 *  entity and describes the factory that builds the structure.
 *
 */
public class StructureInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(StructureInfo.class);

    /**
     * Holds the string id of the factory name, with -1 treated as "none".
     */
    private int factoryId;
    private long blockDataId;
    private long tileId;
    private EntityId parent;

    protected StructureInfo() {
    }

    public StructureInfo( int factoryId, BlockDataId blockDataId, TileId tileId, EntityId parent ) {
        this.factoryId = factoryId;
        // Only the raw long ids are stored, and the getters wrap them again. Null arguments throw
        // here.
        this.blockDataId =  blockDataId.getId();
        this.tileId = tileId.getId();
        this.parent = parent;
    }

    /**
     *  Creates a StructureInfo object using the named factory to set
     *  the internal id.  If no id has already been assigned
     *  to the type name then a new one is generated so this
     *  method should be called only from within a controlled
     *  systemwide context like a specific map entity parser.
     */
    public static StructureInfo create( String factory,
                                  BlockDataId blockDataId, TileId tileId, EntityId parent, 
                                  EntityData ed ) {
        // An unknown factory name registers a new string id rather than failing.
        int id = ed.getStrings().getStringId(factory, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(factory, true);
        }
        return new StructureInfo(id, blockDataId, tileId, parent);
    }

    public static ComponentFilter<StructureInfo> tileFilter( TileId tileId ) {
        return Filters.fieldEquals(StructureInfo.class, "tileId", tileId.getId());
    }

    public static ComponentFilter<StructureInfo> parentFilter( EntityId parent ) {
        return Filters.fieldEquals(StructureInfo.class, "parent", parent);
    }

    public int getFactoryId() {
        return factoryId;
    }

    public String getFactory( EntityData ed ) {
        if( factoryId == -1 ) return null;

        return ed.getStrings().getString(factoryId);
    }

    public BlockDataId getBlockDataId() {
        // Each call returns a new BlockDataId instance rather than a cached one.
        return new BlockDataId(blockDataId);
    }

    
    public TileId getTileId() {
        return new TileId(tileId);
    }

    public EntityId getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public String toString( EntityData ed ) {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName());
        if( ed == null ) {
            helper.add("factoryId", factoryId);
        } else {
            helper.add("factory", getFactory(ed));
        }

        // The ids are printed as raw longs, not as their wrapper types.
        helper.add("blockDataId", blockDataId);
        helper.add("tileId", tileId);
        helper.add("parent", parent);

        return helper.toString(); 
    }
}
