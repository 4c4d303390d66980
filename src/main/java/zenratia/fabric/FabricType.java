/*
 * Describes one fabric variant as a named set of diffuse, normal, specular and emission layers,
 * built by chaining the setters, and paints it into a FabricPaintTarget. After initialize hands
 * the AssetManager to each non-null layer, paint walks a 32 by 32 block from a given origin. For
 * each pixel it skips what the optional SwatchShape masks out, samples the layers at wrapped
 * texture coordinates, and folds the shape's own normal into the fabric normal before writing.
 * Absent normal or specular layers fall back to DEFAULT_NORMAL and DEFAULT_SPECULAR. Equality,
 * hashing and the string form cover the name, variation and all four layers.
 */
package zenratia.fabric;

import com.google.common.base.MoreObjects;
import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricType implements Serializable {
    static Logger log = LoggerFactory.getLogger(FabricType.class);

    private static final long serialVersionUID = 42L;

    /**
     * Decodes through value * 2 - 1 to the vector (0, 0, 1); it also stands in as the mask color
     * when no shape is given, with alpha 1.
     */
    public static final ColorRGBA DEFAULT_NORMAL = new ColorRGBA(0.5f, 0.5f, 1, 1);
    public static final ColorRGBA DEFAULT_SPECULAR = ColorRGBA.Blue; 

    private String name;
    private String variation;
    private FabricTexture diffuse;
    private FabricTexture normal;
    private FabricTexture specular;
    private FabricTexture emission;

    private FabricType() {
    }

    public FabricType( String name, String variation ) {
        this.name = name;
        this.variation = variation;
    }

    /**
     *  Initializes the type's textures.  This
     *  gives an AssetManager for texture loading and preparations
     *  that should happen before anyone calls the 'get' methods on
     *  the type.
     */
    public void initialize( AssetManager assetManager ) {
        if( diffuse != null ) {
            diffuse.initialize(assetManager);
        }
        if( normal != null ) {
            normal.initialize(assetManager);
        }
        if( specular != null ) {
            specular.initialize(assetManager);
        }
        if( emission != null ) {
            emission.initialize(assetManager);
        }
    }

    public String getName() {
        return name;
    }

    public String getVariation() {
        return variation;
    }

    /**
     * Joins name and variation with a colon, e.g. "cloth" and "red" give "cloth:red"; a null part
     * prints as "null".
     */
    public String getFullName() {
        return name + ":" + variation;
    }

    // Setters that return 'this' for easy chaining
    public FabricType diffuse( FabricTexture diffuse ) {
        setDiffuse(diffuse);
        return this;
    }

    public FabricType normal( FabricTexture normal ) {
        setNormal(normal);
        return this;
    }

    public FabricType specular( FabricTexture specular ) {
        setSpecular(specular);
        return this;
    }

    public FabricType emission( FabricTexture emission ) {
        setEmission(emission);
        return this;
    }

    public void setDiffuse( FabricTexture diffuse ) {
        this.diffuse = diffuse;
    }

    public FabricTexture getDiffuse() {
        return diffuse;
    }

    public void setNormal( FabricTexture normal ) {
        this.normal = normal;
    }

    public FabricTexture getNormal() {
        return normal;
    }

    public void setSpecular( FabricTexture specular ) {
        this.specular = specular;
    }

    public FabricTexture getSpecular() {
        return specular;
    }

    public void setEmission( FabricTexture emission ) {
        this.emission = emission;
    }

    public FabricTexture getEmission() {
        return emission;
    }

    protected int clamp( int val, int min, int max ) {
        if( val < min ) return min;
        if( val > max ) return max;
        return val;
    }

    protected ColorRGBA combineNormals( ColorRGBA base, ColorRGBA detail ) {
        // Decodes both colors from 0..1 to -1..1 vectors, but adds only the detail's x and y, so
        // the base z sets how strongly the detail tilts the result. Example: base (0.5, 0.5, 1)
        // and detail (1, 0.5, 1) give (1, 0, 1), normalized to about (0.707, 0, 0.707), encoded
        // back as about (0.854, 0.5, 0.854).
        Vector3f result = new Vector3f(base.r * 2 - 1, base.g * 2 - 1, base.b * 2 - 1);
        result.x += detail.r * 2 - 1; 
        result.y += detail.g * 2 - 1;
        result.normalizeLocal();

        // Now put result, mixed with the paint alpha
        // into the color register
        float alpha = base.a * detail.a;
        // Re-encodes each component from -1..1 back into 0..1.
        return new ColorRGBA((result.x+1)*0.5f, (result.y+1)*0.5f, (result.z+1)*0.5f, alpha);
    }

    /**
     *  Paints the fabric type into the paint target at the specified
     *  location ignoring the pixels where the mask alpha is zero.
     */
    public void paint( FabricPaintTarget target, int x, int y, SwatchShape shape ) {

        // Scratch colors are allocated once and passed as store arguments for every pixel in the
        // loop.
        ColorRGBA maskColor = new ColorRGBA(DEFAULT_NORMAL);
        ColorRGBA baseColor = new ColorRGBA();
        ColorRGBA normalColor = new ColorRGBA(DEFAULT_NORMAL);
        ColorRGBA specularColor = new ColorRGBA();

        boolean debug = false;
        if( debug ) {
            log.info("paint(" + x + ", " + y + ", " + shape + ") this:" + this);
            log.info("specular:" + specular);
        }

        // i and j index the shape's 32 by 32 swatch, while u and v offset into the layer textures,
        // which FabricTexture wraps so any origin tiles.
        for( int i = 0; i < 32; i++ ) {
            for( int j = 0; j < 32; j++ ) {
                int u = x + i;
                int v = y + j;

                if( shape != null ) {
                    maskColor = shape.getPixel(i, j, maskColor);
                    // Pixels with mask alpha exactly zero are skipped and never reach the target.
                    if( maskColor.a == 0 ) {
                        continue;
                    }
                    if( debug ) {
                        log.info("[" + i + "][" + j + "] mask:" + maskColor);
                    }
                } else {
                    // Without a shape the mask is a flat normal with alpha 1, so it adds no tilt
                    // of its own and does not reduce alpha.
                    maskColor.set(DEFAULT_NORMAL);
                }

                // The written alpha is the product of the diffuse, mask and sampled normal alphas,
                // taken before the normal is replaced by the combined one; e.g. 1, 0.5 and 0.8
                // give 0.4.
                baseColor = diffuse.getPixel(u, v, baseColor);

                if( normal != null ) {
                    normalColor = normal.getPixel(u, v, normalColor);
                } else {
                    normalColor.set(DEFAULT_NORMAL);
                }

                // The paint color is the alpha blend
                float alpha = baseColor.a * maskColor.a * normalColor.a;

                if( specular != null ) {
                    specularColor = specular.getPixel(u, v, specularColor);
                } else {
                    // Without a specular layer, every painted pixel gets the blue default.
                    specularColor.set(DEFAULT_SPECULAR);
                }

                // Replace the normal with the combined normal map value
                normalColor = combineNormals(maskColor, normalColor);

                if( debug && shape == null ) {
                    log.info("[" + i + "][" + j + "]\t"
                            + "base:" + baseColor + "\tmask:" + maskColor + "\tnorm:" + normalColor + "\tspec:" + specularColor);
                }

                // Write the point to the texture
                target.paint(u, v, baseColor,
                             normalColor, specularColor, alpha);
            }
        }
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this )
            return true;

        if( o == null || o.getClass() != this.getClass() )
            return false;

        FabricType other = (FabricType)o;

        if( !Objects.equals(other.name, name) ) {
            return false;
        }
        if( !Objects.equals(other.variation, variation) ) {
            return false;
        }
        if( !Objects.equals(other.diffuse, diffuse) ) {
            return false;
        }
        if( !Objects.equals(other.normal, normal) ) {
            return false;
        }
        if( !Objects.equals(other.specular, specular) ) {
            return false;
        }
        if( !Objects.equals(other.emission, emission) ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, variation, diffuse, normal, specular, emission);
    }

    @Override
    public String toString() {
        // omitNullValues drops absent layers from the text.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .omitNullValues()
                .add("name", name)
                .add("variation", variation)
                .add("diffuse", diffuse)
                .add("normal", normal)
                .add("specular", specular)
                .add("emission", emission)
                .toString();
    }
}
