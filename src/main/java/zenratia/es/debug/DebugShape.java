/*
 * Holds a debug shape description as an entity component: a shape type code, a size vector, a
 * color and a bitmask of style flags, all set at construction and read back through getters.
 */
package zenratia.es.debug;

import com.google.common.base.MoreObjects;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A component used to specify debug rendering events.
 *  It's currently limited to things that the system knows
 *  how to render.
 */
public class DebugShape implements EntityComponent {
    static Logger log = LoggerFactory.getLogger(DebugShape.class);

    /**
     * Shape type codes are plain sequential values stored as given; nothing here checks that type
     * is one of them.
     */
    public static final int TYPE_BOX = 0;
    public static final int TYPE_SPHERE = 1;
    public static final int TYPE_ARROW = 2;
    public static final int TYPE_AXES = 3;
    
    /**
     * Style flags are distinct bits so they can be ORed together, e.g. STYLE_SOLID | STYLE_LIT
     * gives 0x5.
     */
    public static final int STYLE_SOLID = 0x1;
    public static final int STYLE_OVERLAY = 0x2;
    public static final int STYLE_LIT = 0x4;
    
    private int type;
    private Vec3d size;
    private ColorRGBA color;
    private int style;
    
    private DebugShape() {
    }

    public DebugShape( int type, Vec3d size, ColorRGBA color, int style ) {
        this.type = type;
        this.size = size;
        this.color = color;
        this.style = style;
    }
    
    public int getType() {
        return type;
    }

    public Vec3d getSize() {
        return size;
    }

    public ColorRGBA getColor() {
        return color;
    }

    public int getStyle() {
        return style;
    }
    
    /**
     * True only when every bit in mask is set: with style 0x5, hasStyle(0x1) is true but
     * hasStyle(0x3) is false, because 0x5 & 0x3 is 0x1.
     */
    public boolean hasStyle( int mask ) {
        return (style & mask) == mask;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("type", type)
            .add("size", size)
            .add("color", color)
            .add("style", style)
            .toString();
    }
}
