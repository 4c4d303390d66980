/*
 * Samples the terrain of one sedectile on a fixed 128 x 128 grid, storing each sample's elevation
 * and a packed temperature and precipitation value in flat arrays. initialize fills both arrays
 * from a WorldFractal and raises the changed flag, which the owning Sedectile reports through
 * isChanged and clears through markSaved when the workspace writes it.
 */
package zenratia.world.tile;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;

import java.io.Serializable;

import zenratia.world.BioInfo;
import zenratia.world.WorldFractal;

/**
 * A coarse sampling of the terrain of one sedectile: size x size samples taken spread blocks
 * apart from the sedectile's corner, each with the surface elevation and metadata that packs the
 * temperature (bits 0-7) and precipitation (bits 8-15) as 0..255.
 */
public class SedectileData implements Serializable {

    private static final long serialVersionUID = 42;

    /**
     * With SPREAD also 128 the grid spans 128 * 128 = 16384 blocks a side, the same as Workspace's
     * SEDECTILE_SIZE of 16 * 1024.
     */
    private static final int SIZE = 128;
    private static final int SPREAD = 128;

    private SedectileId sedectileId;
    private int generationLevel;
    /**
     * Both arrays use index, so sample x, z sits at z * SIZE + x.
     */
    private int[] elevations = new int[SIZE * SIZE];
    private int[] metaData = new int[SIZE * SIZE];

    /**
     * Being transient, it is false again after deserialization until a setter or initialize sets
     * it.
     */
    private transient boolean changed;

    public SedectileData( SedectileId sedectileId ) {
        this.sedectileId = sedectileId;
    }

    public int getSize() {
        return SIZE;
    }

    public int getSpread() {
        return SPREAD;
    }

    public synchronized int getGenerationLevel() {
        return generationLevel;
    }

    public synchronized void setGenerationLevel( int generationLevel ) {
        this.generationLevel = generationLevel;
        this.changed = true;
    }

    /**
     * Samples the fractal's elevation, temperature and precipitation at every sample point.
     */
    public synchronized void initialize( WorldFractal fractal ) {
        Vec3i origin = sedectileId.getWorld(null);
        BioInfo bio = new BioInfo();
        for( int x = 0; x < SIZE; x++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                // Sample x = 3 lies at origin.x + 384.
                int wx = origin.x + x * SPREAD;
                int wz = origin.z + z * SPREAD;
                // floor rather than a cast, so an elevation of -0.5 becomes -1, not 0.
                int y = (int)Math.floor(fractal.getElevation(wx, wz));
                // One BioInfo is reused as the output for every sample, and its fields are read
                // right after the call.
                fractal.getBioInfo(wx, y, wz, bio);
                elevations[index(x, z)] = y;
                // Temperature 0.5 gives round(127.5) = 128 and precipitation 1.0 gives 255, so
                // meta = 128 | (255 << 8) = 65408.
                metaData[index(x, z)] = toByte(bio.temperature) | (toByte(bio.precipitation) << 8);
            }
        }
        changed = true;
    }

    private static int index( int x, int z ) {
        return z * SIZE + x;
    }

    private static int toByte( double value ) {
        // Clamping to 0..1 first keeps the result in 0..255, so a value can never spill into the
        // other packed byte.
        return (int)Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    public int getElevation( int x, int z ) {
        return elevations[index(x, z)];
    }

    public int getMetaData( int x, int z ) {
        return metaData[index(x, z)];
    }

    /**
     * Takes the packed value from getMetaData, not coordinates, and returns it only to within
     * 1/255 of what was stored.
     */
    public double getTemperature( int meta ) {
        return (meta & 0xff) / 255.0;
    }

    public double getPrecipitation( int meta ) {
        return ((meta >> 8) & 0xff) / 255.0;
    }

    synchronized boolean isChanged() {
        return changed;
    }

    synchronized void markSaved() {
        changed = false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sedectileId", sedectileId)
                .add("generationLevel", generationLevel)
                .toString();
    }
}
