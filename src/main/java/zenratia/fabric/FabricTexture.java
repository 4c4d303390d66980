/*
 * Supplies per-pixel colors for one fabric layer, either from a loaded texture image tinted by an
 * optional color, or from the color alone when no image is loaded. The texture name and color are
 * serialized, but the texture, raster and sizes are transient. After construction or
 * deserialization, initialize must run with an AssetManager before getPixel reads the image; until
 * then getPixel returns the plain color. Equality and hashing use only the name and color.
 */
package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricTexture implements Serializable {
    static Logger log = LoggerFactory.getLogger(FabricTexture.class);

    private static final long serialVersionUID = 42L;

    private String textureName;
    private ColorRGBA color;
    private transient Texture texture;
    private transient ImageRaster raster;
    private transient int imageWidth;
    private transient int imageHeight;

    public FabricTexture( String textureName ) {
        this(textureName, null);
    }

    public FabricTexture( ColorRGBA color ) {
        this(null, color);
    }

    public FabricTexture( String textureName, ColorRGBA color ) {
        this.textureName = textureName;
        this.color = color;
    }

    public void initialize( AssetManager assetManager ) {
        if( textureName != null ) {
            this.texture = assetManager.loadTexture(new TextureKey(textureName, false));
            this.raster = ImageRaster.create(texture.getImage());
            this.imageWidth = raster.getWidth();
            this.imageHeight = raster.getHeight();
        }
    }

    public ColorRGBA getPixel( int x, int y ) {
        // Allocates a new color per call; the three-argument form fills the caller's store
        // instead.
        return getPixel(x, y, new ColorRGBA());
    }

    public ColorRGBA getPixel( int x, int y, ColorRGBA store ) {
        if( raster == null ) {
            return store.set(color);
        }
        // Wraps coordinates so the texture tiles, e.g. x 70 on a 64 wide image reads column 6 and
        // x -1 reads column 63.
        x = Math.floorMod(x, imageWidth);
        y = Math.floorMod(y, imageHeight);
        try {
            raster.getPixel(x, y, store);
        } catch( IllegalArgumentException e ) {
            log.info("error getting pixel from:" + texture + " for:" + x + ", " + y, e);
        }
        // Tints by multiplying each channel, e.g. pixel (1, 0.5, 0.2, 1) with color (0.5, 0.5,
        // 0.5, 1) gives (0.5, 0.25, 0.1, 1).
        if( color != null ) {
            store.r *= color.r;
            store.g *= color.g;
            store.b *= color.b;
            store.a *= color.a;
        }

        return store;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this )
            return true;

        if( o == null || o.getClass() != this.getClass() )
            return false;
        FabricTexture other = (FabricTexture)o;

        if( !Objects.equals(other.textureName, textureName) ) {
            return false;
        }
        if( !Objects.equals(other.color, color) ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(textureName, color);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[texture:" + textureName + ", color:" + color + "]";
    }
}
