/*
 * Holds the shape table in static state shared across the program. initialize stores the array,
 * picks the fallback shape and builds two lookup maps, and reset must run before initialize can
 * succeed again. Lookups by index, by type and variation, or by full name all read that table. The
 * name searches need initialize to have run first, because they scan the array.
 */
package zenratia.fabric;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Collection;
import java.util.Objects;

import zenratia.fabric.io.SwatchShapeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwatchShapeIndex {

    static Logger log = LoggerFactory.getLogger(SwatchShapeIndex.class);

    private static SwatchShape[] shapes;
    private static int shapeCount;

    private static SwatchShape badShape;
    private static int badShapeIndex;

    /**
     * Tree keys and tree-set values keep the types sorted and list each variation only once per
     * type.
     */
    private static Multimap<String, String> variationIndex
            = MultimapBuilder.treeKeys().treeSetValues().build();
    /**
     * Keyed by toKey; each list holds every edge-mask shape of one type and variation, in array
     * order.
     */
    private static Multimap<String, SwatchShape> edgeIndex
            = MultimapBuilder.treeKeys().arrayListValues().build();


    private SwatchShapeIndex() {
    }

    public static void initialize(SwatchShapeData data) {
        initialize(data.shapes, data.badShapeIndex);
    }

    public static void initialize(SwatchShape[] shapes, int badShapeIndex) {
        log.info("initialize(size:" + shapes.length + ")");
        // A second call without reset fails here, so two tables are never mixed into the maps.
        if (SwatchShapeIndex.shapes != null) {
            throw new IllegalStateException("ShapeIndex is already initialized");
        }
        SwatchShapeIndex.shapes = shapes;
        SwatchShapeIndex.shapeCount = shapes.length;
        SwatchShapeIndex.badShapeIndex = badShapeIndex;
        SwatchShapeIndex.badShape = shapes[badShapeIndex];

        for( SwatchShape shape : shapes ) {
            // Null slots, such as a reserved index 0, are left out of both maps.
            if( shape == null ) {
                continue;
            }
            variationIndex.put(shape.getType(), shape.getVariation());
            edgeIndex.put(toKey(shape.getType(), shape.getVariation()), shape);
        }
    }

    public static SwatchShapeData toData() {
        return new SwatchShapeData(shapes, badShapeIndex);
    }

    public static void reset() {
        SwatchShapeIndex.shapes = null;
        SwatchShapeIndex.shapeCount = 0;
        badShapeIndex = 0;
        badShape = null;
        variationIndex.clear();
        edgeIndex.clear();
    }

    public static String toKey( String type, String variation ) {
        return type + "." + variation;
    }

    public static Collection<String> getTypes() {
        return variationIndex.keySet();
    }

    public static Collection<String> getVariations( String type ) {
        return variationIndex.get(type);
    }

    public static Collection<SwatchShape> getEdgeMasks( String type, String variation ) {
        return edgeIndex.get(toKey(type, variation));
    }

    /**
     * Any index outside 0..shapeCount-1, negatives included, returns the shape that initialize
     * captured as the fallback.
     */
    public static SwatchShape get(int shape) {
        if(shape < 0 || shape >= shapeCount) {
            return badShape;
        }
        return shapes[shape];
    }

    /**
     * Only the stored index changes; get keeps returning the fallback shape chosen in initialize.
     */
    public static void setBadShapeIndex(int index) {
        SwatchShapeIndex.badShapeIndex = index;
    }

    public static int getBadShapeIndex(){
        return SwatchShapeIndex.badShapeIndex;
    }

    /**
     * Replaces the array slot only; the maps built by initialize still hold the earlier object.
     */
    public static void override(int index, SwatchShape shape) {
        shapes[index] = shape;
    }

    public static boolean isInitialized() {
        return shapes != null;
    }

    public static int getShapeCount() {
        return shapeCount;
    }

    public static SwatchShape[] getShapes() {
        return shapes;
    }

    public static int findBaseShape( String type, String variant ) {
        return findBaseShape(type, variant, -1);
    }

    /**
     * Returns the first matching slot. When shapes are added in rising mask order, as
     * ShapeConfig's addShape does, that slot is the entry with mask 0.
     */
    public static int findBaseShape( String type, String variant, int defaultValue  ) {
        for( int i = 0; i < shapes.length; i++ ) {
            SwatchShape shape = shapes[i];
            if( shape == null ) {
                continue;
            }
            if( Objects.equals(shape.getType(), type)
                && Objects.equals(shape.getVariation(), variant) ) {
                return i;
            }
        }
        return defaultValue;
    }

    public static int findShape( String fullName ) {
        return findShape(fullName, -1);
    }

    /**
     * Compares getFullName strings, so the hex edge mask must match as well as the type and
     * variation.
     */
    public static int findShape( String fullName, int defaultValue  ) {
        for( int i = 0; i < shapes.length; i++ ) {
            SwatchShape shape = shapes[i];
            if( shape == null ) {
                continue;
            }
            if( Objects.equals(shape.getFullName(), fullName) ) {
                return i;
            }
        }
        return defaultValue;
    }
}
