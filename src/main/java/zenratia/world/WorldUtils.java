package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Helpers that work over the whole world fractal.
 */
public class WorldUtils {

    static Logger log = LoggerFactory.getLogger(WorldUtils.class);

    // Spawn candidates are this many blocks apart, searched ring by ring
    // outwards from the world origin up to MAX_RINGS rings.
    private static final int SPAWN_STEP = 64;
    private static final int MAX_RINGS = 256;

    // A spawn needs ground at least this far above the sea, and no point
    // SPAWN_AREA blocks around it more than SPAWN_FLATNESS blocks higher or
    // lower or under water.  It must be neither frozen nor hot, and grassy.
    private static final int SPAWN_HEIGHT = 4;
    private static final double SPAWN_MIN_TEMPERATURE = 0.4;
    private static final double SPAWN_MAX_TEMPERATURE = 0.8;
    private static final double SPAWN_MIN_CLIMATE = 0.3;
    private static final int SPAWN_AREA = 10;
    private static final int SPAWN_FLATNESS = 4;

    private WorldUtils() {
    }

    /**
     *  Finds the land spot nearest the world origin that is dry, a little above
     *  the sea, fairly flat and temperate, trying points SPAWN_STEP blocks apart
     *  in square rings around the origin.  Returns the spot with y at the terrain
     *  elevation, or the origin if no ring holds one.
     */
    public static Vec3d findSpawn( WorldFractal fractal ) {
        // Ring 0 is the origin alone and ring n holds 8n points. That gives 513 * 513 = 263169
        // candidates at most, reaching 16384 blocks out.
        for( int ring = 0; ring <= MAX_RINGS; ring++ ) {
            for( int i = -ring; i <= ring; i++ ) {
                for( int k = -ring; k <= ring; k++ ) {
                    // Only the edge of the square is new in this ring
                    if( Math.abs(i) != ring && Math.abs(k) != ring ) {
                        continue;
                    }
                    int x = i * SPAWN_STEP;
                    int z = k * SPAWN_STEP;
                    if( isGoodSpawn(fractal, x, z) ) {
                        // Points within a ring are tried in i-then-k order, so the hit returned is
                        // the first found in that square ring.
                        return new Vec3d(x, Math.floor(fractal.getElevation(x, z)), z);
                    }
                }
            }
        }
        log.warn("No land found for spawn, using the origin");
        return new Vec3d(0, Math.floor(fractal.getElevation(0, 0)), 0);
    }

    private static boolean isGoodSpawn( WorldFractal fractal, int x, int z ) {
        int e = (int)Math.floor(fractal.getElevation(x, z));
        if( e < WorldFractal.SEA_LEVEL + SPAWN_HEIGHT ) {
            return false;
        }
        double t = fractal.getTemperature(x, e, z);
        if( t < SPAWN_MIN_TEMPERATURE || t > SPAWN_MAX_TEMPERATURE ) {
            return false;
        }
        // Precipitation and climate are only sampled once the temperature has passed.
        if( fractal.getClimate(x, e, z, t, fractal.getPrecipitation(x, z)) < SPAWN_MIN_CLIMATE ) {
            return false;
        }
        // Only nine points are sampled, at offsets -10, 0 and 10 on each axis. The candidate
        // itself is one of them, and ground between them is not checked.
        for( int i = -SPAWN_AREA; i <= SPAWN_AREA; i += SPAWN_AREA ) {
            for( int k = -SPAWN_AREA; k <= SPAWN_AREA; k += SPAWN_AREA ) {
                int e2 = (int)Math.floor(fractal.getElevation(x + i, z + k));
                if( e2 < WorldFractal.SEA_LEVEL || Math.abs(e2 - e) > SPAWN_FLATNESS ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *  Draws a map of the square area worldSize blocks wide whose low corner is
     *  at x0, z0, pixels wide and high, one fractal sample at the middle of each
     *  pixel.  Water is blue, darker where deeper; land is coloured by what
     *  grows there (green to dry yellow, sand for deserts and beaches, white
     *  snow, grey rock high up) and lighter the higher it is.
     */
    public static BufferedImage createMapImage( WorldFractal fractal, int pixels, double x0, double z0,
                                                double worldSize ) {
        BufferedImage image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_RGB);
        // Blocks per pixel. With 4096 blocks over 512 pixels this is 8, so samples fall at x0 + 4,
        // x0 + 12, and so on.
        double scale = worldSize / pixels;
        for( int px = 0; px < pixels; px++ ) {
            int x = (int)Math.floor(x0 + (px + 0.5) * scale);
            for( int pz = 0; pz < pixels; pz++ ) {
                int z = (int)Math.floor(z0 + (pz + 0.5) * scale);
                // pz runs down the image, so larger z is drawn lower on the map.
                image.setRGB(px, pz, getMapColor(fractal, x, z));
            }
        }
        return image;
    }

    private static int getMapColor( WorldFractal fractal, int x, int z ) {
        int e = (int)Math.floor(fractal.getElevation(x, z));
        if( e < WorldFractal.SEA_LEVEL ) {
            // 40 blocks below sea level gives depth 0.5; the colour is fully dark from 80 blocks
            // down.
            double depth = Math.min(1, (WorldFractal.SEA_LEVEL - e) / 80.0);
            return rgb(mix(40, 10, depth), mix(110, 30, depth), mix(210, 100, depth));
        }
        double t = fractal.getTemperature(x, e, z);
        double p = fractal.getPrecipitation(x, z);
        double c = fractal.getClimate(x, e, z, t, p);

        int r;
        int g;
        int b;
        // The order of the checks matters. A cold, wet point shows as snow even when it is high up
        // or at the shore.
        if( t <= 0.2857 && p > 0.167 ) {
            r = 235; g = 240; b = 245;
        } else if( e > WorldFractal.SEA_LEVEL + 200 ) {
            r = 130; g = 125; b = 120;
        } else if( e < WorldFractal.SEA_LEVEL + 2 || (c <= 0.1 && t > 0.5) ) {
            r = 220; g = 200; b = 140;
        } else {
            r = mix(180, 40, c);
            g = mix(165, 130, c);
            b = mix(90, 40, c);
        }
        // The factor is 0.8 at sea level and 1.2 from 250 blocks up, which can push channels past
        // 255.
        double light = 0.8 + 0.4 * Math.min(1, (e - WorldFractal.SEA_LEVEL) / 250.0);
        return rgb(r * light, g * light, b * light);
    }

    private static int mix( int from, int to, double t ) {
        // A t of 0 gives from, and 1 gives to. Halfway between 40 and 10 gives 25.
        return (int)Math.round(from + (to - from) * t);
    }

    private static int rgb( double r, double g, double b ) {
        // Each channel is truncated and then clamped to 0..255, so it cannot spill into the next
        // channel's bits.
        int ri = Math.max(0, Math.min(255, (int)r));
        int gi = Math.max(0, Math.min(255, (int)g));
        int bi = Math.max(0, Math.min(255, (int)b));
        return (ri << 16) | (gi << 8) | bi;
    }
}
