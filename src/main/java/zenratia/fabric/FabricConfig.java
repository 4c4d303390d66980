/*
 * Builds the built-in fabric catalog as one static array of FabricType entries, each named by a
 * material and a variant and given diffuse, normal and specular sources through chained calls.
 * Those sources come from the texture and color helpers below, which wrap an asset path and an
 * optional ColorRGBA in a FabricTexture; no AssetManager is involved while the array is built.
 * initialize hands the array to FabricTypeData, and loadAssets later passes the AssetManager to
 * each non-null type that FabricTypeIndex holds. The whole array is built during class
 * initialization, so a malformed hex string in any entry makes the first use of this class fail.
 */
package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;

import zenratia.fabric.io.FabricTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads default cloth type data.  The bundled fabric
 *  types are hard-coded here and handed out as
 *  FabricTypeData.
 */
public class FabricConfig {

    static Logger log = LoggerFactory.getLogger(FabricConfig.class);

    private static final ColorRGBA NO_SPECULAR 
                = new ColorRGBA(0, 0, 0, 0);
    /**
     * Shared specular colour for the linen, wool, burlap, plaid and twill entries: a tiny value in
     * every channel rather than zero. It must stay declared above types, because static fields are
     * initialized in text order and types would otherwise read it as null.
     */
    private static final ColorRGBA MIN_SPECULAR 
                = new ColorRGBA(0.003921569f, 0.003921569f, 0.003921569f, 0.003921569f);
      
    /**
     * Entry order gives each type its array index, and slot 0 holds null, so inserting, removing
     * or reordering entries shifts the index of every entry after it. Diffuse and specular sources
     * are either a flat colour or a texture path with an optional ColorRGBA alongside; some of
     * those colours, on metal specular sources, have channels above 1 such as 1.2 or 1.4. Suede
     * and most metal entries set no normal source at all. Most twill pairs reuse one hex and
     * switch between the light and dark wear-and-tear textures.
     */
    static FabricType[] types =  {

        // Null type
        null,       
       
        // Fabric types...

        // Smooth fabrics
        new FabricType( "linen", "natural" )
                    .diffuse(color("#bdaf93"))
                    .normal(texture("fabric/burlap-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "linen", "bleached" )
                    .diffuse(color("#c8c5bb"))
                    .normal(texture("fabric/burlap-normals.png"))
                    .specular(color(MIN_SPECULAR)),
                    
        // Some colored fabrics
        new FabricType( "wool", "natural" )
                    .diffuse(color("#bdaf93"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "red" )
                    .diffuse(color("#af3636"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "dark-red" )
                    .diffuse(color("#6a0404"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "green" )
                    .diffuse(color("#3d752f"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "dark-green" )
                    .diffuse(color("#063e06"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "blue" )
                    .diffuse(color("#4d6995"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "dark-blue" )
                    .diffuse(color("#040e17"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "yellow" )
                    .diffuse(color("#cfc86d"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "dark-yellow" )
                    .diffuse(color("#5c5716"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "pink" )
                    .diffuse(color("#b66992"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "dark-pink" )
                    .diffuse(color("#850c5f"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "orange" )
                    .diffuse(color("#c77932"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "dark-orange" )
                    .diffuse(color("#9f3c0c"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "purple" )
                    .diffuse(color("#8045a7"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "dark-purple" )
                    .diffuse(color("#310e48"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "teal" )
                    .diffuse(color("#106860"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "wool", "cyan" )
                    .diffuse(color("#7ad7cf"))
                    .normal(texture("fabric/weave4-normals.png"))
                    .specular(color(MIN_SPECULAR)),

        // Bumpier types
        new FabricType( "burlap", "natural" )
                    .diffuse(color("#bdaf93"))
                    .normal(texture("fabric/cloth1-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "plaid", "green" )
                    .diffuse(texture("fabric/green-plaid.png"))
                    .normal(texture("fabric/heavy-weave-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "plaid", "red" )
                    .diffuse(texture("fabric/red-plaid.png"))
                    .normal(texture("fabric/heavy-weave-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "plaid", "blue" )
                    .diffuse(texture("fabric/blue-plaid.png"))
                    .normal(texture("fabric/heavy-weave-normals.png"))
                    .specular(color(MIN_SPECULAR)),

        // Leathers
        new FabricType( "leather", "natural" )
                    .diffuse(texture("fabric/leather-gradient.jpg"))
                    .normal(texture("fabric/leather-normals.png"))
                    .specular(color(new ColorRGBA(0.1f, 0.1f, 0.1f, 0.25f))),
        new FabricType( "leather", "dark" )
                    .diffuse(texture("fabric/leather-gradient.jpg", new ColorRGBA(0.5f, 0.5f, 0.5f, 1)))
                    .normal(texture("fabric/leather-normals.png"))
                    .specular(color(new ColorRGBA(0.1f, 0.1f, 0.1f, 0.25f))),
        new FabricType( "leather", "black" )
                    .diffuse(texture("fabric/leather-gradient.jpg", new ColorRGBA(0.05f, 0.05f, 0.05f, 1)))
                    .normal(texture("fabric/leather-normals.png"))
                    .specular(color(new ColorRGBA(0.1f, 0.1f, 0.1f, 0.25f))),
        new FabricType( "leather", "red-stain" )
                    .diffuse(texture("fabric/leather-gradient.jpg", new ColorRGBA(0.7f, 0.15f, 0.15f, 1)))
                    .normal(texture("fabric/leather-normals.png"))
                    .specular(color(new ColorRGBA(0.1f, 0.1f, 0.1f, 0.25f))),
        new FabricType( "leather", "green-stain" )
                    .diffuse(texture("fabric/leather-gradient.jpg", new ColorRGBA(0.15f, 0.7f, 0.15f, 1)))
                    .normal(texture("fabric/leather-normals.png"))
                    .specular(color(new ColorRGBA(0.1f, 0.1f, 0.1f, 0.25f))),
        new FabricType( "leather", "rough" )
                    .diffuse(texture("fabric/leather-gradient.jpg"))
                    .normal(texture("fabric/ROCK6-norm.jpg"))
                    .specular(color(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f))),
        new FabricType( "leather", "aged" )
                    .diffuse(texture("fabric/aged-leather.png"))
                    .normal(texture("fabric/aged-leather-normals.png"))
                    .specular(texture("fabric/aged-leather-specular.png", new ColorRGBA(0.5f, 0.5f, 0.5f, 0.25f))),
        new FabricType( "leather", "dark-aged" )
                    .diffuse(texture("fabric/dark-aged-leather.png"))
                    .normal(texture("fabric/aged-leather-normals.png"))
                    .specular(texture("fabric/aged-leather-specular.png", new ColorRGBA(0.5f, 0.5f, 0.5f, 0.25f))),
        new FabricType( "suede", "natural" )
                    .diffuse(texture("fabric/leather-gradient.jpg"))
                    .specular(color(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f))),
        new FabricType( "suede", "dark" )
                    .diffuse(texture("fabric/leather-gradient.jpg", new ColorRGBA(0.5f, 0.5f, 0.5f, 1)))
                    .specular(color(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f))),
        new FabricType( "suede", "black" )
                    .diffuse(texture("fabric/leather-gradient.jpg", new ColorRGBA(0.05f, 0.05f, 0.05f, 1)))
                    .specular(color(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f))),


        // Metals...
        new FabricType( "metal", "brushed" )
                    .diffuse(texture("fabric/metal-base.png", new ColorRGBA(0.9f, 0.9f, 0.9f, 1)))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.8f, 0.9f, 1.2f, 1))),
        new FabricType( "metal", "steel" )
                    .diffuse(texture("fabric/metal-gradient.png", new ColorRGBA(0.75f, 0.75f, 0.75f, 1)))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.8f, 0.9f, 1.2f, 1))),
        new FabricType( "metal", "black-steel" )
                    .diffuse(texture("fabric/metal-gradient.png", new ColorRGBA(0.25f, 0.25f, 0.25f, 1)))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.8f, 0.9f, 1.2f, 1))),
        new FabricType( "metal", "wrought-iron" )
                    .diffuse(texture("fabric/metal-base.png", new ColorRGBA(0.115f, 0.1f, 0.1f, 1)))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.125f, 0.1f, 0.1f, 0.05f))),
        new FabricType( "metal", "rusted" )
                    .diffuse(texture("fabric/rust-base.png"))
                    .normal(texture("fabric/rust-normals.png"))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.8f, 0.9f, 1.2f, 1))),
        new FabricType( "metal", "brass" )
                    .diffuse(texture("fabric/metal-gradient.png", new ColorRGBA(0.8f, 0.75f, 0.55f, 1)))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.75f, 1.4f, 0.75f, 1))),
        new FabricType( "metal", "gold" )
                    .diffuse(texture("fabric/metal-gradient.png", new ColorRGBA(0.85f, 0.85f, 0.55f, 1)))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(1.4f, 1.2f, 0.75f, 1))),
        new FabricType( "metal", "silver" )
                    .diffuse(texture("fabric/metal-gradient.png", new ColorRGBA(0.75f, 0.75f, 0.76f, 1)))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.75f, 0.75f, 1.4f, 1))),
                    
        new FabricType( "chainmail", "bright" )
                    .diffuse(texture("fabric/metal-base.png"))
                    .normal(texture("fabric/chainmail1024-normals.png"))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.8f, 0.9f, 1.2f, 1))),
        new FabricType( "chainmail", "dark" )
                    .diffuse(texture("fabric/metal-base.png", new ColorRGBA(0.25f, 0.25f, 0.25f, 1)))
                    .normal(texture("fabric/chainmail1024-normals.png"))
                    .specular(texture("fabric/metal-specular2.png", new ColorRGBA(0.8f, 0.9f, 1.2f, 1))),
                    
        // Furs
        new FabricType( "fur", "light-brown" ) 
                    .diffuse(texture("fabric/fur1.png", new ColorRGBA(0.75f, 0.75f, 0.75f, 1) ))
                    .normal(texture("fabric/fur-normals3.png"))
                    .specular(texture("fabric/fur-specular.png", new ColorRGBA(0.1f, 0.1f, 0.1f, 0.1f))),
        new FabricType( "fur", "grey" ) 
                    .diffuse(texture("fabric/fur-bw.png"))
                    .normal(texture("fabric/fur-normals3.png"))
                    .specular(texture("fabric/fur-specular.png", new ColorRGBA(0.1f, 0.1f, 0.1f, 0.1f))),
        new FabricType( "fur", "dark-grey" ) 
                    .diffuse(texture("fabric/fur-bw.png", parseColor("#202020")))
                    .normal(texture("fabric/fur-normals3.png"))
                    .specular(texture("fabric/fur-specular.png", new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f))),
        new FabricType( "fur", "brown" ) 
                    .diffuse(texture("fabric/fur1.png", parseColor("#695247")))
                    .normal(texture("fabric/fur-normals3.png"))
                    .specular(texture("fabric/fur-specular.png", new ColorRGBA(0.1f, 0.05f, 0.05f, 0.05f))),
        new FabricType( "fur", "dark-brown" ) 
                    .diffuse(texture("fabric/fur1.png", parseColor("#221610")))
                    .normal(texture("fabric/fur-normals3.png"))
                    .specular(texture("fabric/fur-specular.png", new ColorRGBA(0.1f, 0.05f, 0.05f, 0.05f))),

        // Twill fabrics
        new FabricType( "twill", "grey" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#b0afaf")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "dark-grey" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#b0afaf")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "red" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#af3636")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "dark-red" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#af3636")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "green" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#3d752f")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "dark-green" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#3d752f")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "blue" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#4d6995")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "dark-blue" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#4d6995")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "yellow" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#cfc86d")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "dark-yellow" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#cfc86d")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "pink" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#b66992")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "dark-pink" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#b66992")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "orange" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#c77932")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "brown" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#c77932")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "purple" )
                    .diffuse(texture("fabric/wear-and-tear-light.png", parseColor("#8045a7")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "dark-purple" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#8045a7")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "teal" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#106860")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),
        new FabricType( "twill", "cyan" )
                    .diffuse(texture("fabric/wear-and-tear-dark.png", parseColor("#7ad7cf")))
                    .normal(texture("fabric/twill-normals.png"))
                    .specular(color(MIN_SPECULAR)),

    };
    
    /**
     * Wraps an asset path with no colour in a FabricTexture; no AssetManager is available at this
     * point, so any loading has to come later through loadAssets.
     */
    public static FabricTexture texture( String name ) {
        return new FabricTexture(name);
    }
    
    /**
     * Same as texture(name) but also passes a ColorRGBA; the catalog uses it for variants that
     * reuse one image with a different colour, such as dark leather pairing leather-gradient.jpg
     * with (0.5, 0.5, 0.5, 1).
     */
    public static FabricTexture texture( String name, ColorRGBA color ) {
        return new FabricTexture(name, color);
    }
    
    /**
     * Parses the hex string first, so a malformed string throws here, and during static
     * initialization when called from the types array.
     */
    public static FabricTexture color( String color ) {
        return color(parseColor(color));
    }
    
    /**
     * Builds a flat-colour source by passing null as the texture name; color(String) and every
     * MIN_SPECULAR or numeric specular entry end up here.
     */
    public static FabricTexture color( ColorRGBA color ) {
        return new FabricTexture(null, color);
    }
    
    /** 
     *  Accepts colors in the HTML #RRGGBB format.
     */
    public static ColorRGBA parseColor( String s ) {
        // Reads fixed character positions 1-2, 3-4 and 5-6 as base-16 bytes; the first character
        // is skipped without being checked and anything past index 6 is ignored. A string shorter
        // than seven characters throws StringIndexOutOfBoundsException, and non-hex digits throw
        // NumberFormatException.
        int r = Integer.parseInt(s.substring(1, 3), 16);
        int g = Integer.parseInt(s.substring(3, 5), 16);
        int b = Integer.parseInt(s.substring(5, 7), 16);
        // Each byte is divided by 255 to land in 0..1, and alpha is always 1. For example
        // "#202020" gives 32 / 255 ≈ 0.1255 in each channel, and "#af3636" gives red 175 / 255 ≈
        // 0.686 with green and blue 54 / 255 ≈ 0.212.
        return new ColorRGBA((float)r/255, (float)g/255, (float)b/255, 1);
    }
    
    /**
     *  Returns the hard-coded fabric types wrapped as
     *  FabricTypeData.
     */
    public static FabricTypeData initialize() {
        // Passes the static types array, its null first slot included, to FabricTypeData along
        // with the constant 1. Calling this method forces class initialization if it has not
        // already happened, which builds every entry above before the data object exists.
        return new FabricTypeData( types, 1 );
    }

    /**
     * Passes the AssetManager to initialize on each fabric type. It walks
     * FabricTypeIndex.getTypes() rather than this class's array, so a type must already be held by
     * FabricTypeIndex to be initialized here.
     */
    public static void loadAssets( AssetManager assets ) {
        for( FabricType type : FabricTypeIndex.getTypes() ) {
            // Null entries are skipped; the catalog array above begins with one, and calling
            // initialize on it would throw NullPointerException.
            if( type == null )
                continue;
            type.initialize(assets);
        }
    }

}
