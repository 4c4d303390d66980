package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.Vector3f;
import com.jme3.math.Vector4f;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.mblock.Direction;

import static com.simsilica.mblock.Direction.*;

import java.util.ArrayList;
import java.util.List;

import zenratia.fabric.io.SwatchShapeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeConfig {
    static Logger log = LoggerFactory.getLogger(ShapeConfig.class);

    private static List<SwatchShape> shapes = new ArrayList<>();

    /**
     * Builds every shape entry in a fixed order, so each index depends on the order of these
     * calls. Adding, removing or reordering a call shifts the indexes of every shape after it. The
     * result must go through SwatchShapeIndex.initialize before loadAssets runs, because
     * loadAssets finds shapes through that index.
     */
    public static SwatchShapeData initialize() {

        // Start over so that a second call does not append a second copy
        shapes.clear();

        // Reserve the 0 index
        shapes.add(null);

        // Each call adds one entry for every subset of its directions, with the full set coming
        // last. With four directions that is 16 entries, with two it is 4, and with none it is a
        // single entry with mask 0.
        addShape("square", "full", North, South, East, West);
        addShape("edge", "top", North, East, West);
        addShape("edge", "left", North, South, West);
        addShape("edge", "bottom", South, East, West);
        addShape("edge", "right", North, East, South);

        addShape("bar", "top-bottom", North, South);
        addShape("bar", "right-left", East, West);

        addShape("square", "half-centered");

        addShape("frayed-edge", "top", North, East, West);
        addShape("frayed-edge", "left", North, South, West);
        addShape("frayed-edge", "bottom", South, East, West);
        addShape("frayed-edge", "right", North, East, South);

        addShape("angle", "top-left", North, West);
        addShape("angle", "top-right", North, East);
        addShape("angle", "bottom-left", South, West);
        addShape("angle", "bottom-right", South, East);
        addShape("angle", "top", North);
        addShape("angle", "left", West);
        addShape("angle", "bottom", South);
        addShape("angle", "right", East);

        addShape("small-angle", "top-left", North, West);
        addShape("small-angle", "top-right", North, East);
        addShape("small-angle", "bottom-left", South, West);
        addShape("small-angle", "bottom-right", South, East);

        addShape("button", "top");
        addShape("button", "left");
        addShape("button", "bottom");
        addShape("button", "right");
        addShape("button", "center");

        addShape("buckle", "center", North, South, East, West);
        addShape("buckle", "top", North, East, West);
        addShape("buckle", "left", West, North, South);
        addShape("buckle", "bottom", South, East, West);
        addShape("buckle", "right", East, North, South);

        addShape("horizontal-laces", "center");
        addShape("horizontal-laces", "right", East);
        addShape("horizontal-laces", "right-left", East, West);
        addShape("horizontal-laces", "left", West);

        addShape("vertical-laces", "center");
        addShape("vertical-laces", "top", North);
        addShape("vertical-laces", "up-down", North, South);
        addShape("vertical-laces", "bottom", South);

        addShape("diagonal-laces", "fall-center");
        addShape("diagonal-laces", "fall-right", East);
        addShape("diagonal-laces", "fall-left", West);
        addShape("diagonal-laces", "fall-bottom", South);
        addShape("diagonal-laces", "fall-top", North);

        addShape("diagonal-laces", "rise-center");
        addShape("diagonal-laces", "rise-right", East);
        addShape("diagonal-laces", "rise-left", West);
        addShape("diagonal-laces", "rise-bottom", South);
        addShape("diagonal-laces", "rise-top", North);

        // Index 1 is passed as the bad shape. Because of the null at index 0, index 1 is the first
        // variant added: "square"/"full" with edge mask 0.
        SwatchShape[] array = shapes.toArray(new SwatchShape[0]);

        return new SwatchShapeData(array, 1);
    }

    /**
     * Fills in normal data for every registered variant from the 32x32 cells of the atlas image.
     * Every type and variation named here must already exist in the index, otherwise setAtlasCell
     * throws. A shape added in initialize without a matching call here keeps null data.
     */
    public static void loadAssets( AssetManager assets ) {

        Texture texture = assets.loadTexture("fabric/shapes.png");

        ImageRaster atlas = ImageRaster.create(texture.getImage());

        setAtlasCell("square", "full", atlas, 0, 7);
        setAtlasCell("edge", "top", atlas, 1, 7);
        setAtlasCell("edge", "left", atlas, 2, 7);
        setAtlasCell("edge", "bottom", atlas, 3, 7);
        setAtlasCell("edge", "right", atlas, 4, 7);

        setAtlasCell("bar", "top-bottom", atlas, 5, 7);
        setAtlasCell("bar", "right-left", atlas, 6, 7);
        setAtlasCell("square", "half-centered", atlas, 7, 7);

        setAtlasCell("frayed-edge", "top", atlas, 2, 2);
        setAtlasCell("frayed-edge", "left", atlas, 3, 2);
        setAtlasCell("frayed-edge", "bottom", atlas, 4, 2);
        setAtlasCell("frayed-edge", "right", atlas, 5, 2);

        setAtlasCell("angle", "top-left", atlas, 0, 6);
        setAtlasCell("angle", "top-right", atlas, 1, 6);
        setAtlasCell("angle", "bottom-left", atlas, 0, 5);
        setAtlasCell("angle", "bottom-right", atlas, 1, 5);
        setAtlasCell("angle", "top", atlas, 2, 6);
        setAtlasCell("angle", "left", atlas, 3, 6);
        setAtlasCell("angle", "bottom", atlas, 4, 6);
        setAtlasCell("angle", "right", atlas, 5, 6);

        setAtlasCell("small-angle", "top-left", atlas, 0, 2);
        setAtlasCell("small-angle", "top-right", atlas, 1, 2);
        setAtlasCell("small-angle", "bottom-left", atlas, 0, 1);
        setAtlasCell("small-angle", "bottom-right", atlas, 1, 1);

        setAtlasCell("button", "top", atlas, 2, 5);
        setAtlasCell("button", "left", atlas, 3, 5);
        setAtlasCell("button", "bottom", atlas, 4, 5);
        setAtlasCell("button", "right", atlas, 5, 5);
        setAtlasCell("button", "center", atlas, 6, 5);

        setAtlasCell("buckle", "center", atlas, 0, 4);
        setAtlasCell("buckle", "top", atlas, 1, 4);
        setAtlasCell("buckle", "left", atlas, 2, 4);
        setAtlasCell("buckle", "bottom", atlas, 3, 4);
        setAtlasCell("buckle", "right", atlas, 4, 4);

        setAtlasCell("horizontal-laces", "center", atlas, 7, 5);
        setAtlasCell("horizontal-laces", "right", atlas, 5, 4);
        setAtlasCell("horizontal-laces", "right-left", atlas, 6, 4);
        setAtlasCell("horizontal-laces", "left", atlas, 7, 4);

        setAtlasCell("vertical-laces", "center", atlas, 3, 1);
        setAtlasCell("vertical-laces", "top", atlas, 6, 6);
        setAtlasCell("vertical-laces", "up-down", atlas, 2, 1);
        setAtlasCell("vertical-laces", "bottom", atlas, 7, 6);

        setAtlasCell("diagonal-laces", "fall-center", atlas, 0, 3);
        setAtlasCell("diagonal-laces", "fall-right", atlas, 2, 3);
        setAtlasCell("diagonal-laces", "fall-left", atlas, 3, 3);
        setAtlasCell("diagonal-laces", "fall-bottom", atlas, 6, 3);
        setAtlasCell("diagonal-laces", "fall-top", atlas, 6, 2);

        setAtlasCell("diagonal-laces", "rise-center", atlas, 1, 3);
        setAtlasCell("diagonal-laces", "rise-right", atlas, 4, 3);
        setAtlasCell("diagonal-laces", "rise-left", atlas, 5, 3);
        setAtlasCell("diagonal-laces", "rise-bottom", atlas, 7, 3);
        setAtlasCell("diagonal-laces", "rise-top", atlas, 7, 2);
    }

    /**
     * Adds one shape for each value of i from 0 to 15 whose set bits all lie inside dirMask, which
     * covers every subset of the given directions. These subsets are added in ascending numeric
     * order, and those positions become the shape indexes.
     */
    private static void addShape(String type, String variation, Direction... dirs) {
        // Extra logging is switched on only for the "angle" type.
        boolean debug = "angle".equals(type);
        int dirMask = SwatchShape.dirsToMask(dirs);
        if (debug) {
            log.info("addShape(" + type + ", " + variation + ") dirMask:" + Integer.toBinaryString(dirMask));
        }
        for (int i = 0; i < 16; i++) {
            if ((i & dirMask) != i) {
                continue;
            }
            if (debug) {
                log.info("   edgeMask variant:" + Integer.toBinaryString(i));
            }
            shapes.add(new SwatchShape(type, variation, i));
        }
    }

    /**
     * Cell coordinates are in 32-pixel units, so cell (2, 7) starts at pixel (64, 224). Every
     * edge-mask variant of the shape reads the same cell, but each one gets its own normals
     * because the mask changes how edges are treated.
     */
    private static void setAtlasCell(String type, String variation,
                                     ImageRaster atlas,
                                     int xCell, int yCell) {

        // The index returned here is only checked for existence and is not used after that.
        int index = SwatchShapeIndex.findBaseShape(type, variation, -1);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown shape type:" + type + ", " + variation);
        }

        int xBase = xCell * 32;
        int yBase = yCell * 32;

        for (SwatchShape shape : SwatchShapeIndex.getEdgeMasks(type, variation)) {

            Vector4f[][] normals = calculatePackedNormals(atlas, xBase, yBase, shape.getEdgeMask());

            byte[] data = toBytes(normals);
            shape.updateData(data);
        }
    }

    /**
     * Packs the normals into 32*32*4 bytes, one RGBA group per pixel. Row j of the output is read
     * from column 31 - j, so the output rows are flipped vertically against the raster. Each
     * component is mapped from -1..1 to 0..255: x = -1 gives 0, x = 0 gives 127, and x = 1 gives
     * 255. Alpha is stored as is.
     */
    private static byte[] toBytes(Vector4f[][] normals) {

        byte[] data = new byte[32 * 32 * 4];

        int bPos = 0;
        for (int j = 0; j < 32; j++) {
            for (int i = 0; i < 32; i++) {
                Vector4f normal = normals[i][31 - j];

                float x = 0.5f + normal.x * 0.5f;
                float y = 0.5f + normal.y * 0.5f;
                float z = 0.5f + normal.z * 0.5f;

                data[bPos++] = (byte)(x * 255);
                data[bPos++] = (byte)(y * 255);
                data[bPos++] = (byte)(z * 255);
                data[bPos++] = (byte)(normal.w * 255);
            }
        }

        return data;
    }


    /**
     * Builds a bump-style normal for each pixel from alpha differences. Each row is scanned left
     * to right and then right to left, and each column top to bottom and then bottom to top, so
     * every pixel with alpha greater than 0 gets up to four contributions, which are averaged at
     * the end. Mask bits 8, 4, 2 and 1 mean an open edge on the left, right, top and bottom. An
     * open edge makes the scan start from alpha 0, so a slope forms along that border. When the
     * edge is closed, the scan starts from the border pixel's own alpha, so no slope forms there.
     */
    protected static Vector4f[][] calculatePackedNormals(ImageRaster raster,
                                                         int xBase, int yBase,
                                                         int dirMask) {
        Vector3f[][] normals = new Vector3f[32][32];
        // This array is sized to the whole atlas, but only the indexes from 0 to 31 are used.
        int[][] counts = new int[raster.getWidth()][raster.getHeight()];

        // How much effect we want the image intensity to have on
        // the normal... 1,1,1 would be zero effect.
        // Higher intensity makes little lines, like the thread.
        float intensity = 2;

        for (int j = 0; j < 32; j++) {
            int y = j;

            // Starting intensity is determined by if there is an
            // edge 'opening' on the left
            float last;
            if ((dirMask & 8) != 0) {
                // There is an edge on the left in this row
                last = 0;
            } else {
                last = raster.getPixel(xBase + 0, yBase + y).a;
            }
            Vector3f lastNormal = null;

            for (int i = 0; i < 32; i++) {

                float alpha = raster.getPixel(xBase + i, yBase + y).a;

                // We'll skip it if there's no 'intensity'
                if (alpha > 0) {

                    // Example: stepping from alpha 0 to 1 with intensity 2 gives (-2, 0, 0) before
                    // normalizing, and (-1, 0, 0) after. A delta of 0.5 gives (-1, 0, 0.5), which
                    // normalizes to about (-0.89, 0, 0.45).
                    float delta = alpha - last;

                    Vector3f normal;
                    if (Math.abs(delta) < 0.001 && lastNormal != null) {
                        // We can reuse the last one because alphas
                        // on each are the same
                        normal = lastNormal;
                        // Clearing this means that a run of equal alphas alternates between
                        // reusing a normal and building a new one. The values match either way,
                        // since delta is about 0.
                        lastNormal = null; // force re-creation for next interation
                    } else {
                        // Here the up vector is z, which in UV coordinates
                        // is the V vector.  x is the u vector.  We want
                        // the resulting normals to be tangent space friendly,
                        // so we use a left-handed normal flip.
                        normal = new Vector3f(-delta * intensity, 0, 1 - Math.abs(delta)).normalizeLocal();
                        lastNormal = normal;
                    }

                    if (normals[i][j] == null) {
                        // The first contribution is cloned so that later calls to addLocal do not
                        // change the shared lastNormal object.
                        normals[i][j] = normal.clone();
                    } else {
                        normals[i][j].addLocal(normal);
                    }
                    counts[i][j]++;
                }

                last = alpha;
            }

            // Starting intensity is determined by if there is an
            // edge 'opening' on the right
            if ((dirMask & 4) != 0) {
                // There is an edge on the right in this row
                last = 0;
            } else {
                last = raster.getPixel(xBase + 31, yBase + y).a;
            }
            lastNormal = null;

            for (int i = 31; i >= 0; i--) {

                float alpha = raster.getPixel(xBase + i, yBase + y).a;

                // We'll skip it if there's no 'intensity'
                if (alpha > 0) {

                    // The reverse pass flips the sign of x, so a ridge gets opposite slopes on its
                    // two sides.
                    float delta = alpha - last;

                    Vector3f normal;
                    if (Math.abs(delta) < 0.001 && lastNormal != null) {
                        // We can reuse the last one because alphas
                        // on each are the same
                        normal = lastNormal;
                        lastNormal = null; // force re-creation for next interation
                    } else {
                        // Here the up vector is z, which in UV coordinates
                        // is the V vector.  x is the u vector.  We want
                        // the resulting normals to be tangent space friendly,
                        // so we use a left-handed normal flip.
                        normal = new Vector3f(delta * intensity, 0, 1 - Math.abs(delta)).normalizeLocal();
                        lastNormal = normal;
                    }

                    if (normals[i][j] == null) {
                        normals[i][j] = normal.clone();
                    } else {
                        normals[i][j].addLocal(normal);
                    }
                    counts[i][j]++;
                }

                last = alpha;
            }
        }

        // Column passes use the top and bottom mask bits and put their slope in y instead of x.
        for (int i = 0; i < 32; i++) {

            // Starting intensity is determined by if there is an
            // edge 'opening' in the top
            float last;
            if ((dirMask & 2) != 0) {
                // There is an edge on the top in this row
                last = 0;
            } else {
                last = raster.getPixel(xBase + i, yBase + 0).a;
            }
            Vector3f lastNormal = null;

            for (int j = 0; j < 32; j++) {
                float alpha = raster.getPixel(xBase + i, yBase + j).a;

                // We'll skip it if there's no 'intensity'
                if (alpha > 0) {

                    float delta = alpha - last;

                    Vector3f normal;
                    if (Math.abs(delta) < 0.001 && lastNormal != null) {
                        // We can reuse the last one because alphas
                        // on each are the same
                        normal = lastNormal;
                        lastNormal = null; // force re-creation for next interation
                    } else {
                        // Here the up vector is z, which in UV coordinates
                        // is the V vector.  y is the u vector.  We want
                        // the resulting normals to be tangent space friendly,
                        // so we use a left-handed normal flip.
                        normal = new Vector3f(0, -delta * intensity, 1 - Math.abs(delta)).normalizeLocal();
                        lastNormal = normal;
                    }

                    if (normals[i][j] == null) {
                        normals[i][j] = normal.clone();
                    } else {
                        normals[i][j].addLocal(normal);
                    }
                    counts[i][j]++;
                }

                last = alpha;
            }

            // Starting intensity is determined by if there is an
            // edge 'opening' in the bottom
            if ((dirMask & 1) != 0) {
                // There is an edge on the bottom in this row
                last = 0;
            } else {
                last = raster.getPixel(xBase + i, yBase + 31).a;
            }
            lastNormal = null;

            for (int j = 31; j >= 0; j--) {
                float alpha = raster.getPixel(xBase + i, yBase + j).a;

                // We'll skip it if there's no 'intensity'
                if (alpha > 0) {

                    float delta = alpha - last;

                    Vector3f normal;
                    if (Math.abs(delta) < 0.001 && lastNormal != null) {
                        // We can reuse the last one because alphas
                        // on each are the same
                        normal = lastNormal;
                        lastNormal = null; // force re-creation for next interation
                    } else {
                        // Here the up vector is z, which in UV coordinates
                        // is the V vector.  y is the u vector.  We want
                        // the resulting normals to be tangent space friendly,
                        // so we use a left-handed normal flip.
                        normal = new Vector3f(0, delta * intensity, 1 - Math.abs(delta)).normalizeLocal();
                        lastNormal = normal;
                    }

                    if (normals[i][j] == null) {
                        normals[i][j] = normal.clone();
                    } else {
                        normals[i][j].addLocal(normal);
                    }
                    counts[i][j]++;
                }

                last = alpha;
            }
        }

        Vector4f[][] result = new Vector4f[32][32];

        // Finally we fill in the un-evenly covered areas
        // and average the rest.
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                Vector3f normal = normals[i][j];
                // Pixels with no contribution (those with alpha 0) get a flat normal facing up
                // along z.
                if (normal == null) {
                    normal = new Vector3f(0, 0, 1);
                } else {
                    // Average out the normal according to the number of
                    // times it was included.  So if it was included from
                    // more than one angle then it'll be closer to normal.
                    normal.divideLocal(counts[i][j]);
                }

                float alpha = raster.getPixel(xBase + i, yBase + j).a;

                result[i][j] = new Vector4f(normal.x, normal.y, normal.z, alpha);
            }
        }

        return result;
    }
}
