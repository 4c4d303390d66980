package zenratia.fabric;

import com.jme3.math.ColorRGBA;

/**
 *  Serves as a minimal target for information that fabric paint
 *  operations would want to output.
 */
public interface FabricPaintTarget {

    /**
     * Sets one pixel in each of the diffuse, normal and specular maps.
     */
    public void paint( int x, int y, 
                       ColorRGBA diffuse, ColorRGBA normal, 
                       ColorRGBA specular, float alpha );
}
