/*
 * Describes one clothing model from a table row: the layer it takes on each body part, the races
 * that may wear it, and its voxel cells with their fabrics. populateCells or randomize must run
 * before getFabrics, getPrimaryFabric or getFullName, because analyze is what fills the fabric
 * fields from the cells. randomize returns a copy in which each distinct fabric is swapped for a
 * similar one and the shapes are kept. getFullName then builds a readable name from the primary
 * fabric.
 */
package zenratia.character;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.CellArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Describes a particular style/model of clothing.
 *
 */
public class ClothingType implements Cloneable {

    static Logger log = LoggerFactory.getLogger(ClothingType.class);

    private String clothing;
    private String name;

    /**
     * A negative layer means the item does not cover that part. A value of 0, which is also the
     * default when no setter runs, counts as covered.
     */
    private int shirtLayer;
    private int pantsLayer;
    private int feetLayer;
    private int miscLayer;

    private Set<String> races;

    private CellArray cells;

    private Set<String> fabrics;
    private String primaryFabric;

    public ClothingType() {
    }

    /**
     * The copy is shallow, so it shares races, fabrics and cells with the original until those
     * fields are replaced.
     */
    @Override
    public ClothingType clone() {
        try {
            return (ClothingType)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException("bad clone", e);
        }
    }

    public String getClothing() {
        return clothing;
    }

    public String getName() {
        return name;
    }

    public int getShirtLayer() {
        return shirtLayer;
    }

    public int getPantsLayer() {
        return pantsLayer;
    }

    public int getFeetLayer() {
        return feetLayer;
    }

    public int getMiscLayer() {
        return miscLayer;
    }

    /**
     * Returns the first non-negative layer in the order shirt, pants, feet. Otherwise it returns
     * miscLayer even if that is negative. For example, shirt -1 and pants 2 gives 2.
     */
    public int getLayer() {
        if( shirtLayer >= 0 ) {
            return shirtLayer;
        } else if( pantsLayer >= 0 ) {
            return pantsLayer;
        } else if( feetLayer >= 0 ) {
            return feetLayer;
        } else {
            return miscLayer;
        }
    }

    /**
     * Layer text from the table is parsed as a decimal int. Non-numeric text throws
     * NumberFormatException.
     */
    protected void setShirtLayer( String s ) {
        this.shirtLayer = Integer.parseInt(s);
    }

    protected void setPantsLayer( String s ) {
        this.pantsLayer = Integer.parseInt(s);
    }

    protected void setFeetLayer( String s ) {
        this.feetLayer = Integer.parseInt(s);
    }

    protected void setMiscLayer( String s ) {
        this.miscLayer = Integer.parseInt(s);
    }

    /**
     * Splits on commas followed by any whitespace, so "human, elf" gives {"human", "elf"}.
     * Whitespace before a comma stays in the token.
     */
    protected void setRaces( String csv ) {
        String[] tokens = csv.split(",\\s*");
        this.races = new HashSet<String>(Arrays.asList(tokens));
    }

    public Set<String> getRaces() {
        return races;
    }

    public CellArray getCells() {
        return cells;
    }

    public Set<String> getFabrics() {
        return fabrics;
    }

    public String getPrimaryFabric() {
        return primaryFabric;
    }

    /**
     * Uses only the primary fabric. Metal that is not brushed shows just its variation, a
     * variation of "natural" shows just the fabric name, and anything else shows "variation name".
     * For example, variation "natural" with fabric "leather" and item "Boots" gives "leather
     * Boots". primaryFabric must already be set by analyze.
     */
    public String getFullName() {
        FabricType type = FabricTypeIndex.get((FabricTypeIndex.findType(primaryFabric)));
        String name = type.getName();
        String var = type.getVariation();
        String fabric;
        if( "metal".equals(name) && !"brushed".equals(var) ) {
            // Not much use in putting the whole thing.  If first
            // letter is capitalized then "polished" should be
            // implied.
            fabric = var;
        } else if( "natural".equals(var) ) {
            // Should be a natural fabric (leather, fur, etc.) Possibly
            // doesn't need the variation on it.
            fabric = name;
        } else {
            fabric = var + " " + name;
        }

        return fabric + " " + getName();
    }

    /**
     * Every occurrence of one fabric id gets the same replacement, because the first lookup is
     * stored in remap. So if inner and outer layers share fabric 5 and it maps to 9, both become
     * 9.
     */
    public ClothingType randomize( SimilarFabricIndex similar, Random rand ) {

        if( log.isTraceEnabled() ) {
            log.trace("randomize():" + getFullName());
        }

        ClothingType result = clone();
        // The shallow clone still points at this object's cells. The result gets the array from
        // cells.clone() instead, and only result.cells is written below.
        result.cells = cells.clone();

        // Randomize them all so we can be sure that outer layers
        // remap to the same things as the inner layers.
        Map<Integer, Integer> remap = new HashMap<>();

        // Copy the cells and randomize the fabrics.
        int xSize = cells.getSizeX();
        int ySize = cells.getSizeY();
        int zSize = cells.getSizeZ();
        for( int x = 0; x < xSize; x++ ) {
            for( int y = 0; y < ySize; y++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    int val = cells.getCell(x, y, z);

                    // This break leaves only the z loop, so the rest of that column is skipped and
                    // the loop moves on to the next y.
                    if( val == 0 ) {
                        // Assume that all colums are of uniform type so
                        // we can bail on the first zero
                        break;
                    }

                    int fab = FabricUtils.toFabric(val);
                    int shape = FabricUtils.toShape(val);

                    Integer r = remap.get(fab);
                    if( r == null ) {
                        FabricType type = FabricTypeIndex.get(fab);
                        r = similar.getRandomType(type, rand);
                        FabricType newType = FabricTypeIndex.get(r);

                        if( log.isTraceEnabled() ) {
                            log.trace("Remapping:" + type.getFullName() + " to:" + newType.getFullName());
                        }
                        remap.put(fab, r);
                    }

                    // Keeps the cell's shape bits and replaces only its fabric.
                    val = FabricUtils.toCell(shape, r);
                    result.cells.setCell(x, y, z, val);
                }
            }
        }

        // Recomputes fabrics and primaryFabric for the swapped cells.
        result.analyze();

        if( log.isTraceEnabled() ) {
            log.trace("randomize() result:" + result.getFullName());
        }

        return result;
    }

    public void populateCells( Function<String, CellArray> cellFunc ) {
        if( log.isTraceEnabled() ) {
            log.trace("Loading clothing for:" + clothing);
        }

        // The clothing id is the key used to load the cells.
        cells = cellFunc.apply(clothing);
        analyze();
    }

    /**
     * Counts non-empty cells per fabric full name and rebuilds fabrics on each call. primaryFabric
     * is the name with the highest count. Because the test is strictly greater, a tie goes to
     * whichever entry the HashMap yields first. If there are no non-empty cells, primaryFabric
     * keeps its previous value.
     */
    protected void analyze() {
        Map<String, Integer> counts = new HashMap<>();
        fabrics = new HashSet<String>();

        int xSize = cells.getSizeX();
        int ySize = cells.getSizeY();
        int zSize = cells.getSizeZ();
        for( int x = 0; x < xSize; x++ ) {
            for( int y = 0; y < ySize; y++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    int val = cells.getCell(x, y, z);

                    if( val == 0 ) {
                        // Assume that all colums are of uniform type so
                        // we can bail on the first zero
                        break;
                    }
                    int f = FabricUtils.toFabric(val);
                    FabricType type = FabricTypeIndex.get(f);
                    String fn = type.getFullName();
                    fabrics.add(fn);
                    Integer count = counts.get(fn);
                    if( count == null ) {
                        count = 0;
                    }
                    counts.put(fn, count + 1);
                }
            }
        }

        // Find the primaryFabric
        int max = 0;
        for( Map.Entry<String, Integer> e : counts.entrySet() ) {
            int count = e.getValue();
            if( count > max ) {
                max = count;
                primaryFabric = e.getKey();
            }
        }

        if( log.isTraceEnabled() ) {
            log.trace("fabrics:" + fabrics + "  primary:" + primaryFabric);
            log.trace("***  " + primaryFabric + " " + name + "  human readable:" + getFullName());
        }
    }

    /**
     * The layer ints are always printed, and null names and races are omitted.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("clothing", clothing)
            .add("shirtLayer", shirtLayer)
            .add("pantsLayer", pantsLayer)
            .add("feetLayer", feetLayer)
            .add("misLayer", miscLayer)
            .add("races", races)
            .toString();
    }
}
