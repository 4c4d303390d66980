package zenratia.world;

import com.google.common.base.MoreObjects;
import com.simsilica.fractal.PerlinNoise;
import com.simsilica.fractal.Sampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The procedural model of the world surface: terrain elevation, temperature,
 *  precipitation and the climate (how much grows) that follows from them, all
 *  worked out from the world seed alone, so the same seed always gives the same
 *  world.
 *
 *  Elevations are in blocks.  The sea fills every cell below SEA_LEVEL (128), so
 *  an elevation of 128 or more is land.  Temperature, precipitation and climate
 *  are on a 0..1 scale; a climate of 0.5 is temperate.
 */
public class WorldFractal {

    static Logger log = LoggerFactory.getLogger(WorldFractal.class);

    public static final int SEA_LEVEL = 128;

    /**
     *  Changed whenever the algorithm or its parameters change, so that the
     *  fractal hash of old worlds no longer matches.
     */
    private static final long VERSION = 1;

    private static final int MIN_ELEVATION = 8;
    private static final int MAX_ELEVATION = 600;

    private final long seed;
    private final Sampler continents;
    private final Sampler hills;
    private final Sampler ridges;
    private final Sampler heat;
    private final Sampler rain;
    private final Sampler soil;

    public WorldFractal( long seed ) {
        this.seed = seed;
        this.continents = new PerlinNoise(seed);
        this.hills = new PerlinNoise(seed + 1);
        this.ridges = new PerlinNoise(seed + 2);
        this.heat = new PerlinNoise(seed + 3);
        this.rain = new PerlinNoise(seed + 4);
        this.soil = new PerlinNoise(seed + 5);
    }

    public long getSeed() {
        return seed;
    }

    /**
     *  The terrain height at x, z: the first empty cell above the ground when
     *  floored.
     */
    public double getElevation( int xi, int zi ) {
        double x = xi;
        double z = zi;

        // Large land masses and oceans, biased a little towards land.
        double c = continents.getSample(x / 6000, 0.5, z / 6000)
                 + continents.getSample(x / 2000, 1.5, z / 2000) * 0.4;
        double land = c * 1.4 + 0.1;
        double result = SEA_LEVEL + land * 50;

        // Rolling hills, flattened near the coast and out at sea.
        double h = hills.getSample(x / 300, 0.5, z / 300) * 24
                 + hills.getSample(x / 90, 1.5, z / 90) * 8
                 + hills.getSample(x / 24, 2.5, z / 24) * 2.5;
        result += h * (0.3 + 0.7 * smoothStep(-0.1, 0.4, land));

        // Mountain ridges well inland.
        double inland = smoothStep(0.3, 0.9, land);
        if( inland > 0 ) {
            double r = 1 - Math.abs(ridges.getSample(x / 800, 0.5, z / 800)) * 1.5;
            if( r > 0 ) {
                result += r * r * r * 180 * inland;
            }
        }

        return Math.max(MIN_ELEVATION, Math.min(MAX_ELEVATION, result));
    }

    /**
     *  The temperature, 0 (frozen) to 1 (hot), at x, z and height y.  It drops by
     *  about 0.1 every 35 blocks above the sea.
     */
    public double getTemperature( int x, int y, int z ) {
        double t = 0.55 + heat.getSample(x / 5000.0, 0.5, z / 5000.0) * 0.6
                        + heat.getSample(x / 1200.0, 1.5, z / 1200.0) * 0.15;
        if( y > SEA_LEVEL ) {
            t -= (y - SEA_LEVEL) / 350.0;
        }
        return clamp(t);
    }

    /**
     *  The precipitation, 0 (none) to 1 (very wet), at x, z.
     */
    public double getPrecipitation( int x, int z ) {
        double p = 0.5 + rain.getSample(x / 4000.0, 0.5, z / 4000.0) * 0.8
                       + rain.getSample(x / 1000.0, 1.5, z / 1000.0) * 0.2;
        return clamp(p);
    }

    /**
     *  How well things grow, 0 (barren) to 1 (lush), for the given temperature and
     *  precipitation: the precipitation scaled by how close the temperature is to
     *  the best growing temperature (0.6).  0.5 is temperate.  The climate is the
     *  same everywhere for the same temperature and precipitation; the location
     *  only says where they were measured.
     */
    public double getClimate( int x, int y, int z, double temperature, double precipitation ) {
        double d = (temperature - 0.6) / 0.5;
        double warmth = Math.max(0, 1 - d * d);
        return clamp(precipitation * warmth * 1.1);
    }

    /**
     *  Fills store with the temperature, precipitation and vegetation level
     *  (climate) at x, y, z and returns it.
     */
    public BioInfo getBioInfo( int x, int y, int z, BioInfo store ) {
        if( store == null ) {
            store = new BioInfo();
        }
        store.temperature = getTemperature(x, y, z);
        store.precipitation = getPrecipitation(x, z);
        store.vegetationLevel = getClimate(x, y, z, store.temperature, store.precipitation);
        return store;
    }

    /**
     *  How many blocks of soil lie on the stone at x, z: 2 to 6.
     */
    public int getSoilDepth( int x, int z ) {
        return 4 + (int)Math.round(soil.getSample(x / 24.0, 0.5, z / 24.0) * 3);
    }

    /**
     *  A hash of the algorithm version, the seed and a handful of sampled values,
     *  so that any change that would generate a different world from the same
     *  seed gives a different hash.
     */
    public long getFractalHash() {
        long hash = 17;
        hash = hash * 31 + VERSION;
        hash = hash * 31 + seed;
        for( int i = -2; i <= 2; i++ ) {
            for( int j = -2; j <= 2; j++ ) {
                int x = i * 9973;
                int z = j * 7919;
                double e = getElevation(x, z);
                hash = hash * 31 + Double.doubleToLongBits(e);
                hash = hash * 31 + Double.doubleToLongBits(getTemperature(x, (int)e, z));
                hash = hash * 31 + Double.doubleToLongBits(getPrecipitation(x, z));
            }
        }
        return hash;
    }

    private static double smoothStep( double edge0, double edge1, double x ) {
        double t = clamp((x - edge0) / (edge1 - edge0));
        return t * t * (3 - 2 * t);
    }

    private static double clamp( double v ) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("seed", seed)
                .toString();
    }
}
