/*
 * Turns a CellData grid of stacked fabric layer values into three pixel maps: diffuse, normal and
 * specular. Each map is held as a jME Image, a Texture2D wrapping it and an ImageRaster for
 * writing. repaint visits a 32 by 32 grid of 32-pixel regions, clears each chosen region with a
 * clearing FabricType, then turns every layer value into a SwatchShape and FabricType and hands
 * this painter to that fabric's paint. Writes come back through paint, the FabricPaintTarget
 * method, which clamps coordinates and writes or blends all three rasters at once; callers read
 * results through the texture getters.
 */
package zenratia.fabric;

import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;
import com.simsilica.mblock.CellData;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Paints the cloth "block" maps for a CellData objects to
 *  a set of jME image and texture objects.
 */
public class ClothingPainter implements FabricPaintTarget {

    static Logger log = LoggerFactory.getLogger(ClothingPainter.class);

    private int width;
    private int height;
    private boolean supportAlpha;

    /**
     * Each map keeps three views of the same pixels: the Image owning the buffer, the Texture
     * handed out by the getters, and the ImageRaster that paint writes through.
     */
    private Image diffuseImage;
    private Image normalImage;
    private Image specularImage;

    private Texture diffuseTexture;
    private Texture normalTexture;
    private Texture specularTexture;

    private ImageRaster diffuseRaster;
    private ImageRaster normalRaster;
    private ImageRaster specularRaster;

    /**
     * Default size is 1024 by 1024, matching the fixed extent from getWidth and getHeight, with no
     * alpha channel in the diffuse and normal maps.
     */
    public ClothingPainter() {
        this( 1024, 1024, false );
    }

    public ClothingPainter( int width, int height, boolean supportAlpha ) {
        this.width = width;
        this.height = height;
        this.supportAlpha = supportAlpha; 
 
        // Create the images
        diffuseImage = createImage( width, height, supportAlpha );
        normalImage = createImage( width, height, supportAlpha );
        // The specular map is always built with an alpha channel, whatever supportAlpha says.
        specularImage = createImage( width, height, true );
 
        // Create the textures
        diffuseTexture = new Texture2D(diffuseImage);
        normalTexture = new Texture2D(normalImage);
        specularTexture = new Texture2D(specularImage);
       
        // Create our rasters
        diffuseRaster = ImageRaster.create(diffuseImage);
        normalRaster = ImageRaster.create(normalImage);
        specularRaster = ImageRaster.create(specularImage);
 
        // Direct buffers from BufferUtils start zeroed, so diffuse and specular begin black; the
        // normal map is instead filled with (0.5, 0.5, 1), the encoding of an unperturbed normal
        // facing straight out of the surface.
        ColorRGBA defaultNormal = new ColorRGBA(0.5f, 0.5f, 1.0f, 0);
        fillRaster(normalRaster, defaultNormal);
    }
    
    public static Image createImage( int width, int height, boolean supportAlpha ) {
        int bytesPerPixel = supportAlpha ? 4 : 3;
        // Byte count is pixels times channels, for example 1024 * 1024 * 3 = 3,145,728 without
        // alpha and 4,194,304 with it.
        int size = width * height * bytesPerPixel;
        ByteBuffer data = BufferUtils.createByteBuffer(size);

        if( supportAlpha ) {
            // These may not work the way we think they do... in terms
            // of color order.  I added the A to the name on the
            // assumption that it would automatically set supportAlpha.
            // I now think it is more like it supports GL_BGRA.
            return new Image(Image.Format.ABGR8, width, height, data, ColorSpace.Linear);
        } else {
            return new Image(Image.Format.BGR8, width, height, data, ColorSpace.Linear);
        }
    }
    
    public static void fillRaster( ImageRaster raster, ColorRGBA value ) {
        int width = raster.getWidth();
        int height = raster.getHeight();
        for( int i = 0; i < width; i++ ) {
            for( int j = 0; j < height; j++ ) {
                raster.setPixel(i, j, value);
            }
        }
    }

    /**
     * A fixed 1024-pixel extent, the same span that repaint's 32 regions of 32 pixels cover; paint
     * clamps against these values.
     */
    public int getWidth() { return 8 * 128; }
    public int getHeight() { return 8 * 128; }

    /**
     * Pins val into the inclusive range min..max, so clamp(1100, 0, 1023) gives 1023 and clamp(-4,
     * 0, 1023) gives 0.
     */
    protected int clamp( int val, int min, int max ) {
        if( val < min )
            return min;
        if( val > max )
            return max;
        return val;
    }

    public void repaint( CellData source, FabricType clear ) {
        repaint( source, clear, null );
    }

    public void repaint( CellData source, FabricType clear, boolean[][] changedCells ) {
        // A null changedCells means every cell is redone; otherwise only cells flagged true are
        // redone, and their flags are cleared as they are handled.
        boolean forceReset = changedCells == null;
        if( log.isTraceEnabled() )
            log.trace( "repaint()" );
 
        for( int i = 0; i < 32; i++ ) {
            for( int j = 0; j < 32; j++ ) {
                if( !forceReset && !changedCells[i][j] ) {
                    // Skip it            
                    continue;
                }
                // Else redo this part
                        
                // Clear this region
                clear.paint( this, i * 32, j * 32, null );
                
                if( changedCells != null ) {
                    changedCells[i][j] = false;
                }
                // Layers are painted in k order, each over the last, and the first zero value ends
                // the stack, so layers above a zero are never drawn. Cell (3, 5) is painted at
                // pixel origin (96, 160).
                for( int k = 0; k < 32; k++ ) {
                    int value = source.getCell(i, j, k);
                    if( value == 0 )
                        break;
                    
                    // The shape and the fabric are both derived from the one layer value through
                    // FabricUtils, then looked up in their index tables.
                    SwatchShape shape = SwatchShapeIndex.get( FabricUtils.toShape(value) );
                    FabricType fabric = FabricTypeIndex.get( FabricUtils.toFabric(value) );
                    
                    fabric.paint( this, i * 32, j * 32, shape );
                }                
            }
        }
    }
     
    @Override
    public void paint( int x, int y, ColorRGBA diffuse, ColorRGBA normal, ColorRGBA specular, float alpha ) {
        // Coordinates outside the map are pinned to the nearest edge pixel rather than rejected,
        // so a swatch running past the border writes onto the edge row or column.
        x = clamp( x, 0, getWidth()-1 ); 
        y = clamp( y, 0, getHeight()-1 );
               
        // Partially transparent paint is blended with the existing pixel
        if( alpha < 1 ) {           
            ColorRGBA existing = diffuseRaster.getPixel(x, y);
            // interpolateLocal moves the existing colour toward the new one by alpha: with alpha
            // 0.25, an existing channel of 0.8 and a new one of 0.0 become 0.6.
            existing.interpolateLocal(diffuse, alpha);
            diffuseRaster.setPixel(x, y, existing);
        } else {
            diffuseRaster.setPixel(x, y, diffuse);
        }   
        
        // Normals are always written as-is
        normalRaster.setPixel(x, y, normal); 
        
        if( alpha < 1 ) {           
            ColorRGBA existing = specularRaster.getPixel(x, y);
            existing.interpolateLocal(specular, alpha);
            specularRaster.setPixel(x, y, existing);
        } else {
            specularRaster.setPixel(x, y, specular);
        }            
    }

    public Texture getDiffuseTexture() {
        return diffuseTexture;
    }

    public Texture getNormalTexture() {
        return normalTexture;
    }

    public Texture getSpecularTexture() {
        return specularTexture; 
    }
 
}
