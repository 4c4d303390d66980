/*
 * Records a persistent link from a source entity to a target entity with a detail level and a
 * block type; changeDetailLevel yields a new copy instead of editing this one.
 */
package zenratia.es.quest;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Relates a source entity to a target entity at a given
 *  location detail level.
 */
public class RelativeLocation implements EntityComponent, PersistentComponent {
    static Logger log = LoggerFactory.getLogger(RelativeLocation.class);
 
    private EntityId source;
    private EntityId target;
    private byte detailLevel;
    private int blockType;
  
    private RelativeLocation() {}
 
    public RelativeLocation( EntityId source, EntityId target, int detailLevel, int blockType ) {
        this.source = source;
        this.target = target;
        // The detail level is narrowed to a byte, so only -128 to 127 survive unchanged; 300, for
        // example, is stored and returned as 44.
        this.detailLevel = (byte)detailLevel;
        this.blockType = blockType;
    }
    
    /**
     * Keeps source, target and blockType, and the new level goes through the same byte narrowing.
     */
    public RelativeLocation changeDetailLevel( int detailLevel ) {
        return new RelativeLocation(source, target, detailLevel, blockType);
    }

    public EntityId getSource() {
        return source;
    }
    
    public EntityId getTarget() {
        return target;
    }
    
    public int getDetailLevel() {
        return detailLevel;
    }
    
    public int getBlockType() {
        return blockType;
    }
 
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("source", source)
            .add("target", target)
            .add("detailLevel", detailLevel)
            .add("blockType", blockType)
            .toString();
    }
    
}
