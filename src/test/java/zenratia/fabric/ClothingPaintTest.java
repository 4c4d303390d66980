/*
 * Loads the fabric and swatch catalogues and their assets once, then checks three things: the
 * images the assets fill in, how ClothingPainter paints the layered cells of a CellArray into
 * diffuse, normal and specular textures, and how ClothingAccumulator stacks garments into one
 * array column by column. The indexes are static, so they are reset before loading and again after
 * the class.
 */
package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.asset.DesktopAssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

@Tag("own-jvm")
public class ClothingPaintTest {

    @BeforeAll
    public static void loadCatalogues() {
        // Resetting first matters because another class in the same process may have filled these
        // static indexes, and FabricTypeIndex.initialize on a filled index throws
        // IllegalStateException.
        FabricTypeIndex.reset();
        SwatchShapeIndex.reset();
        FabricTypeIndex.initialize(FabricConfig.initialize());
        SwatchShapeIndex.initialize(ShapeConfig.initialize());
        AssetManager assets = new DesktopAssetManager(true);
        FabricConfig.loadAssets(assets);
        ShapeConfig.loadAssets(assets);
    }

    @AfterAll
    public static void resetCatalogues() {
        FabricTypeIndex.reset();
        SwatchShapeIndex.reset();
    }

    /**
     * Packs a shape and a fabric, each found by its full name, into the int that a CellArray cell
     * holds.
     */
    private static int cell( String shape, String fabric ) {
        return FabricUtils.toCell(SwatchShapeIndex.findShape(shape), FabricTypeIndex.findType(fabric));
    }

    @Test
    public void assetsFillTexturesAndShapeNormals() {
        // A textured channel now reads its (flat normal) placeholder image
        ColorRGBA normal = FabricTypeIndex.get(FabricTypeIndex.findType("linen:natural")).getNormal().getPixel(5, 9);
        // A red near 128/255 with blue near 1 is the flat normal that the placeholder image gives;
        // (5, 9) is just a pixel inside it.
        assertEquals(128 / 255f, normal.r, 0.01f);
        assertEquals(1f, normal.b, 0.01f);

        // The opaque atlas gives a flat bump for a closed square, a slope along an open left edge
        SwatchShape closed = SwatchShapeIndex.get(SwatchShapeIndex.findShape("square-full-0"));
        SwatchShape openLeft = SwatchShapeIndex.get(SwatchShapeIndex.findShape("square-full-8"));
        assertEquals(4096, closed.getData().length);
        // The atlas red is a bump height: 0.5 stays flat in the closed square, while the shape
        // open on the left drops to 0.375 at x 0 and is back to 0.5 at x 16.
        assertEquals(0.5f, closed.getPixel(0, 7, new ColorRGBA()).r, 0.01f);
        assertEquals(0.375f, openLeft.getPixel(0, 7, new ColorRGBA()).r, 0.01f);
        assertEquals(0.5f, openLeft.getPixel(16, 7, new ColorRGBA()).r, 0.01f);
        assertEquals(1f, openLeft.getPixel(0, 7, new ColorRGBA()).a, 0.01f);
    }

    @Test
    public void painterPaintsChangedCellsLayerByLayer() {
        CellArray outfit = new CellArray(32);
        outfit.setCell(1, 2, 0, cell("square-full-0", "wool:red"));
        outfit.setCell(1, 2, 1, cell("square-full-8", "linen:bleached"));
        outfit.setCell(2, 2, 0, cell("square-full-0", "metal:brushed"));

        boolean[][] changed = new boolean[32][32];
        // Cell (0, 0) is marked as changed but is empty, and cells (1, 2) and (2, 2) are filled;
        // every other cell, such as the one under pixel (200, 200), stays unmarked.
        changed[0][0] = changed[1][2] = changed[2][2] = true;
        ClothingPainter painter = new ClothingPainter();
        painter.repaint(outfit, FabricTypeIndex.get(FabricTypeIndex.findType("linen:natural")), changed);
        // repaint clears the flag of a cell it painted, as this checks for (1, 2).
        assertFalse(changed[1][2]);

        ImageRaster diffuse = raster(painter.getDiffuseTexture());
        ImageRaster normals = raster(painter.getNormalTexture());
        ImageRaster specular = raster(painter.getSpecularTexture());
        // Empty changed cell: the clear fabric; the top layer covers the one below it
        assertColor(FabricConfig.parseColor("#bdaf93"), diffuse.getPixel(5, 5));
        assertColor(FabricConfig.parseColor("#c8c5bb"), diffuse.getPixel(32 + 5, 64 + 5));
        assertColor(new ColorRGBA(0.9f, 0.9f, 0.9f, 1), diffuse.getPixel(64 + 5, 64 + 5));
        // Unchanged cells are left alone
        assertColor(ColorRGBA.Black, diffuse.getPixel(200, 200));

        // The left column of cell (1, 2) sits on the open edge of its top layer's shape, so the
        // normal tilts and red falls below 0.45; the middle column at x 48 stays flat at 0.5.
        assertTrue(normals.getPixel(32, 64 + 7).r < 0.45f);
        assertEquals(0.5f, normals.getPixel(32 + 16, 64 + 7).r, 0.01f);
        // Specular red reads 0.8 inside the metal cell and 0 where nothing was painted.
        assertEquals(0.8f, specular.getPixel(64 + 5, 64 + 5).r, 0.01f);
        assertEquals(0f, specular.getPixel(200, 200).r, 0.001f);
    }

    @Test
    public void accumulatorStacksGarmentsColumnByColumn() {
        int shirt = cell("square-full-0", "linen:natural");
        int vest = cell("edge-top-0", "leather:natural");
        CellArray under = new CellArray(32);
        under.setCell(1, 2, 0, shirt);
        under.setCell(1, 2, 1, shirt);
        under.setCell(3, 3, 0, shirt);
        // Fills all 32 layers of column (0, 0), so the vest added there later has no room.
        for( int z = 0; z < 32; z++ ) {
            under.setCell(0, 0, z, shirt);
        }
        CellArray over = new CellArray(32);
        over.setCell(1, 2, 0, vest);
        over.setCell(4, 4, 0, vest);
        over.setCell(0, 0, 0, vest);

        ClothingAccumulator accumulator = new ClothingAccumulator(32, 32, 32);
        accumulator.addCells(under);
        // A null garment is skipped without error and changes nothing.
        accumulator.addCells(null);
        accumulator.addCells(over);
        CellArray cells = accumulator.getCells();

        // The vest goes on the first free layer above the shirt's two, z 2, not at the z 0 it had
        // in its own array.
        assertEquals(shirt, cells.getCell(1, 2, 1));
        assertEquals(vest, cells.getCell(1, 2, 2));
        assertEquals(0, cells.getCell(1, 2, 3));
        assertEquals(shirt, cells.getCell(3, 3, 0));
        assertEquals(0, cells.getCell(3, 3, 1));
        // In an empty column the vest keeps z 0.
        assertEquals(vest, cells.getCell(4, 4, 0));
        // A full column keeps its 32 layers, the extra one is dropped
        assertEquals(shirt, cells.getCell(0, 0, 31));
    }

    private static ImageRaster raster( Texture texture ) {
        return ImageRaster.create(texture.getImage());
    }

    private static void assertColor( ColorRGBA expected, ColorRGBA actual ) {
        // Compares only red, green and blue within 0.01 and ignores alpha.
        assertEquals(expected.r, actual.r, 0.01f, "r of " + actual);
        assertEquals(expected.g, actual.g, 0.01f, "g of " + actual);
        assertEquals(expected.b, actual.b, 0.01f, "b of " + actual);
    }
}
