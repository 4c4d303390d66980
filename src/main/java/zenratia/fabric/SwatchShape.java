/*
 * Describes one fabric swatch shape as a type, a variation and an edge mask, plus a 32 by 32 RGBA
 * byte image that is filled in later through updateData. getPixel reads that image, and equality
 * and hashing include its bytes, so two shapes with the same names but different image data count
 * as different values.
 */
package zenratia.fabric;

import com.google.common.base.MoreObjects;
import com.jme3.math.ColorRGBA;
import com.simsilica.mblock.Direction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwatchShape implements Serializable{

    static Logger log = LoggerFactory.getLogger(SwatchShape.class);

    private static final long serialVersionUID = 42L;

    private String type;
    private String variation;
    private int edgeMask;
    private byte[] data;

    private SwatchShape() {
    }

    public SwatchShape(String type, String variation, int edgeMask) {
        this.type = type;
        this.variation = variation;
        this.edgeMask = edgeMask;
    }

    public String getType() {
        return type;
    }

    public String getVariation() {
        return variation;
    }

    public int getEdgeMask() {
        return edgeMask;
    }

    /**
     * Joins the parts with dashes and writes the mask in hex, so type "edge", variation "top" and
     * mask 11 give "edge-top-b".
     */
    public String getFullName() {
        return type + "-" + variation + "-" + Integer.toHexString(edgeMask);
    }

    public void updateData( byte[] data ) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * ORs each direction's bit into the result; passing no directions gives 0, and a repeated
     * direction adds nothing.
     */
    public static int dirsToMask(Direction... dirs) {
        int result = 0;
        for (Direction d : dirs) {
            result |= d.getBitMask();
        }
        return result;
    }

    public ColorRGBA getPixel(int x, int y, ColorRGBA store) {

        // Each pixel takes four bytes in row-major order, so x 2, y 1 starts at byte (1*32+2)*4 =
        // 136.
        int index = (y * 32 + x) * 4;
        if(data == null) {
            log.error("getPixel() has null data:" + toString());
        }

        // Masking with 0xff reads each signed byte as 0 to 255 before scaling it to 0..1, so byte
        // -1 becomes 1.0.
        store.r = (data[index++] & 0xff) / 255f;
        store.g = (data[index++] & 0xff) / 255f;
        store.b = (data[index++] & 0xff) / 255f;
        store.a = (data[index++] & 0xff) / 255f;

        return store;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        SwatchShape other = (SwatchShape)o;
        if( other.edgeMask != this.edgeMask ) {
            return false;
        }
        if( !Objects.equals(other.type, this.type) ) {
            return false;
        }
        if( !Objects.equals(other.variation, this.variation) ) {
            return false;
        }
        // Compares array contents rather than references, and hashCode uses Arrays.hashCode so
        // that equal shapes hash alike.
        if( !Arrays.equals(other.data, this.data) ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, variation, edgeMask, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                 .omitNullValues()
                 .add("type", type)
                 .add("variation", variation)
                 .add("edgeMask", "0b" + Integer.toBinaryString(edgeMask))
                 .toString();
    }
}
