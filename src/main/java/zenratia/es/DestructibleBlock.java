/*
 * Records a damaged block's type, per-block lighting values, an expiration time and a space byte
 * as a persistent value. The short constructor starts with eight zeroed lighting entries and space
 * 0. changeType swaps the type and expiration while passing on the very same lighting array and
 * space.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A block that has been damaged, with the time at
 *  which the damage expires.
 */
public class DestructibleBlock implements PersistentComponent {

    static Logger log = LoggerFactory.getLogger(DestructibleBlock.class);
 
    private int blockType;
    private int[] lighting;
    private long expirationTime;
    private byte space;

    protected DestructibleBlock() {
    }

    public DestructibleBlock( int blockType, long expirationTime ) {
        // Java fills the new eight-element array with zeros; the four-argument constructor accepts
        // an array of any length.
        this(blockType, new int[8], expirationTime, (byte)0);
    }

    public DestructibleBlock( int blockType, int[] lighting, 
                              long expirationTime, byte space ) {
        this.blockType = blockType;
        this.expirationTime = expirationTime;
        this.lighting = lighting;
        this.space = space;
    }

    public DestructibleBlock changeType( int blockType, long expirationTime ) {
        // Lighting is passed by reference, so the old and new instances share one array. A write
        // through getLighting on either instance shows in both.
        return new DestructibleBlock(blockType, lighting, expirationTime, space);
    }

    public int getBlockType() {
        return blockType;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public int[] getLighting() {
        return lighting;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("blockType", blockType)
                .add("expirationTime", expirationTime)
                .add("space", space)
                .toString();
    }
}
