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
 *
 *  The broad features (land masses, large hills, mountain ridges, temperature
 *  and precipitation) change over hundreds of blocks or more, so they are
 *  sampled on a lattice LATTICE blocks apart and interpolated in between; only
 *  the small hills are sampled at every block.  Each thread keeps the lattice
 *  values it used last, which keeps the many nearby samples that generation
 *  asks for cheap.  The values depend on x and z alone either way.
 */
public class WorldFractal {

    static Logger log = LoggerFactory.getLogger(WorldFractal.class);

    public static final int SEA_LEVEL = 128;

    /**
     *  Changed whenever the algorithm or its parameters change, so that the
     *  fractal hash of old worlds no longer matches.
     */
    private static final long VERSION = 2;

    /**
     * Lattice points are 16 blocks apart, so x 20 lies a quarter of the way from point 1 to point
     * 2.
     */
    private static final int LATTICE = 16;

    /**
     * The bounds are applied once, after the small hills are added.
     */
    private static final int MIN_ELEVATION = 8;
    private static final int MAX_ELEVATION = 600;

    private final long seed;
    private final Sampler continents;
    private final Sampler hills;
    private final Sampler ridges;
    private final Sampler heat;
    private final Sampler rain;
    private final Sampler soil;

    // Lattice values: broad height and land factor; sea level temperature and
    // precipitation.
    private final ThreadLocal<Lattice> terrainLattice;
    private final ThreadLocal<Lattice> climateLattice;

    public WorldFractal( long seed ) {
        this.seed = seed;
        // Each field has its own seed offset, so the fields differ from one another. Changing an
        // offset changes every world, so VERSION must change with it.
        this.continents = new PerlinNoise(seed);
        this.hills = new PerlinNoise(seed + 1);
        this.ridges = new PerlinNoise(seed + 2);
        this.heat = new PerlinNoise(seed + 3);
        this.rain = new PerlinNoise(seed + 4);
        this.soil = new PerlinNoise(seed + 5);
        // Per thread, since a Lattice's table and its a and b results are plain mutable fields.
        this.terrainLattice = ThreadLocal.withInitial(() -> new Lattice(this::sampleTerrain));
        this.climateLattice = ThreadLocal.withInitial(() -> new Lattice(this::sampleClimate));
    }

    public long getSeed() {
        return seed;
    }

    /**
     *  The terrain height at x, z: the first empty cell above the ground when
     *  floored.
     */
    public double getElevation( int x, int z ) {
        Lattice lattice = terrainLattice.get();
        lattice.interpolate(x, z);
        // a and b hold only until the next interpolate call on this thread.
        double land = lattice.b;

        // Small hills, flattened near the coast and out at sea like the large ones.
        double h = hills.getSample(x / 90.0, 1.5, z / 90.0) * 8
                 + hills.getSample(x / 24.0, 2.5, z / 24.0) * 2.5;
        // The hill factor runs from 0.3 at sea to 1.0 well inland.
        double result = lattice.a + h * getHillFactor(land);

        // Clamped to 8..600 blocks.
        return Math.max(MIN_ELEVATION, Math.min(MAX_ELEVATION, result));
    }

    /**
     *  The broad terrain at a lattice point: the height without the small hills
     *  and the land factor (below 0 at sea, above 0 on land).
     */
    private void sampleTerrain( double x, double z, double[] store, int offset ) {

        // Large land masses and oceans, biased a little towards land.
        double c = continents.getSample(x / 6000, 0.5, z / 6000)
                 + continents.getSample(x / 2000, 1.5, z / 2000) * 0.4;
        // Noise 0 gives land 0.1, which is 5 blocks above the sea; each further 0.1 of land adds 5
        // blocks.
        double land = c * 1.4 + 0.1;
        double result = SEA_LEVEL + land * 50;

        // Large hills
        result += hills.getSample(x / 300, 0.5, z / 300) * 24 * getHillFactor(land);

        // Mountain ridges well inland.
        double inland = smoothStep(0.3, 0.9, land);
        if( inland > 0 ) {
            // r is 1 on the ridge line (noise 0) and reaches 0 at noise ±2/3. Cubing keeps peaks
            // sharp: at full inland, r 0.5 adds 22.5 blocks.
            double r = 1 - Math.abs(ridges.getSample(x / 800, 0.5, z / 800)) * 1.5;
            if( r > 0 ) {
                result += r * r * r * 180 * inland;
            }
        }
        store[offset] = result;
        store[offset + 1] = land;
    }

    private static double getHillFactor( double land ) {
        // Gives 0.3 at land -0.1 or below and 1.0 at 0.4 or above; land 0.15 gives 0.65.
        return 0.3 + 0.7 * smoothStep(-0.1, 0.4, land);
    }

    /**
     *  The temperature, 0 (frozen) to 1 (hot), at x, z and height y.  It drops by
     *  about 0.1 every 35 blocks above the sea.
     */
    public double getTemperature( int x, int y, int z ) {
        Lattice lattice = climateLattice.get();
        lattice.interpolate(x, z);
        double t = lattice.a;
        if( y > SEA_LEVEL ) {
            // 350 blocks per whole unit, so 35 blocks take off 0.1; there is no warming below sea
            // level.
            t -= (y - SEA_LEVEL) / 350.0;
        }
        return clamp(t);
    }

    /**
     *  The precipitation, 0 (none) to 1 (very wet), at x, z.
     */
    public double getPrecipitation( int x, int z ) {
        Lattice lattice = climateLattice.get();
        lattice.interpolate(x, z);
        // Clamped here; the lattice stores it unclamped.
        return clamp(lattice.b);
    }

    /**
     *  The climate at a lattice point: the temperature at sea level and the
     *  precipitation, both unclamped.
     */
    private void sampleClimate( double x, double z, double[] store, int offset ) {
        store[offset] = 0.55 + heat.getSample(x / 5000, 0.5, z / 5000) * 0.6
                             + heat.getSample(x / 1200, 1.5, z / 1200) * 0.15;
        store[offset + 1] = 0.5 + rain.getSample(x / 4000, 0.5, z / 4000) * 0.8
                                + rain.getSample(x / 1000, 1.5, z / 1000) * 0.2;
    }

    /**
     *  How well things grow, 0 (barren) to 1 (lush), for the given temperature and
     *  precipitation: the precipitation scaled by how close the temperature is to
     *  the best growing temperature (0.6).  0.5 is temperate.  The climate is the
     *  same everywhere for the same temperature and precipitation; the location
     *  only says where they were measured.
     */
    public double getClimate( int x, int y, int z, double temperature, double precipitation ) {
        // warmth is 1 at 0.6 and falls to 0 at 0.1 and 1.1. Temperature 0.35 gives d -0.5 and
        // warmth 0.75.
        double d = (temperature - 0.6) / 0.5;
        double warmth = Math.max(0, 1 - d * d);
        // Precipitation 0.5 at temperature 0.6 gives 0.55; the scaled result is clamped to 1.
        return clamp(precipitation * warmth * 1.1);
    }

    /**
     *  Fills store with the temperature, precipitation and vegetation level
     *  (climate) at x, y, z and returns it.
     */
    public BioInfo getBioInfo( int x, int y, int z, BioInfo store ) {
        // A null store gets a new BioInfo; otherwise the caller's object is filled and returned.
        if( store == null ) {
            store = new BioInfo();
        }
        // Temperature and precipitation are set first because the vegetation level is worked out
        // from them.
        store.temperature = getTemperature(x, y, z);
        store.precipitation = getPrecipitation(x, z);
        store.vegetationLevel = getClimate(x, y, z, store.temperature, store.precipitation);
        return store;
    }

    /**
     *  How many blocks of soil lie on the stone at x, z: 2 to 6.
     */
    public int getSoilDepth( int x, int z ) {
        // Noise rounds to whole blocks around 4; noise 0.2 gives 4 + round(0.6) = 5.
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
        // Samples a 5 x 5 grid up to ±2 x 9973 and ±2 x 7919 blocks, all within int range.
        // getClimate and getSoilDepth are not sampled, so a change to them alone needs a VERSION
        // bump to change the hash.
        for( int i = -2; i <= 2; i++ ) {
            for( int j = -2; j <= 2; j++ ) {
                int x = i * 9973;
                int z = j * 7919;
                double e = getElevation(x, z);
                hash = hash * 31 + Double.doubleToLongBits(e);
                // Temperature is taken at the floored ground height, as generation asks for it.
                hash = hash * 31 + Double.doubleToLongBits(getTemperature(x, (int)e, z));
                hash = hash * 31 + Double.doubleToLongBits(getPrecipitation(x, z));
            }
        }
        return hash;
    }

    private static double smoothStep( double edge0, double edge1, double x ) {
        // Inputs outside the edges give exactly 0 or 1.
        double t = clamp((x - edge0) / (edge1 - edge0));
        return t * t * (3 - 2 * t);
    }

    private static double clamp( double v ) {
        // NaN fails both tests and passes through unchanged.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("seed", seed)
                .toString();
    }

    private interface LatticeSampler {
        public void sample( double x, double z, double[] store, int offset );
    }

    /**
     *  Two values per lattice point, kept in a small table indexed by a hash of
     *  the point (a point that collides just replaces the one there), and
     *  interpolated bilinearly between the four points around x, z into a and b.
     *  One per thread.
     */
    private static class Lattice {
        /**
         * 1024 slots match the 10 bits the hash keeps (64 - 54); changing one means changing the
         * other.
         */
        private static final int SLOTS = 1024;

        private final LatticeSampler sampler;
        private final long[] keys = new long[SLOTS];
        private final boolean[] filled = new boolean[SLOTS];
        private final double[] values = new double[SLOTS * 2];

        double a;
        double b;

        Lattice( LatticeSampler sampler ) {
            this.sampler = sampler;
        }

        void interpolate( int x, int z ) {
            int cx = Math.floorDiv(x, LATTICE);
            int cz = Math.floorDiv(z, LATTICE);
            // floorDiv keeps negative coordinates right: x -1 gives cx -1 and fx 15/16, not cx 0.
            double fx = (x - cx * LATTICE) / (double)LATTICE;
            double fz = (z - cz * LATTICE) / (double)LATTICE;
            double w00 = (1 - fx) * (1 - fz);
            double w10 = fx * (1 - fz);
            double w01 = (1 - fx) * fz;
            double w11 = fx * fz;

            // Each value is read right after its lookup, as a later lookup may
            // take the same slot.
            int i = find(cx, cz);
            double sumA = values[i] * w00;
            double sumB = values[i + 1] * w00;
            i = find(cx + 1, cz);
            sumA += values[i] * w10;
            sumB += values[i + 1] * w10;
            i = find(cx, cz + 1);
            sumA += values[i] * w01;
            sumB += values[i + 1] * w01;
            i = find(cx + 1, cz + 1);
            sumA += values[i] * w11;
            sumB += values[i + 1] * w11;
            // a and b are set only after all four lookups.
            a = sumA;
            b = sumB;
        }

        private int find( int cx, int cz ) {
            // Packs both coordinates into one key. cz is masked so a negative cz does not
            // overwrite cx in the high 32 bits.
            long key = ((long)cx << 32) | (cz & 0xffffffffL);
            // Fibonacci hashing: the top 10 bits of the product pick one of 1024 slots.
            int slot = (int)((key * 0x9E3779B97F4A7C15L) >>> 54);
            // filled tells an empty slot from a stored key of 0, which is point (0, 0).
            if( !filled[slot] || keys[slot] != key ) {
                keys[slot] = key;
                filled[slot] = true;
                // A miss overwrites the slot, so two colliding points are sampled again each time
                // they alternate.
                sampler.sample((double)cx * LATTICE, (double)cz * LATTICE, values, slot * 2);
            }
            return slot * 2;
        }
    }
}
