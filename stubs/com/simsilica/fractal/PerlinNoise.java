// Stand-in for the fractal noise library: written from this project's calls.
package com.simsilica.fractal;

import java.util.Random;

/**
 * 3D gradient (Perlin) noise with a permutation table shuffled from the seed.
 * One lattice cell per world unit; the value is 0 on every lattice point and
 * stays within about -1..1.
 */
public class PerlinNoise implements Sampler {

    private final int[] perm = new int[512];

    public PerlinNoise( long seed ) {
        int[] p = new int[256];
        for( int i = 0; i < 256; i++ ) {
            p[i] = i;
        }
        Random rand = new Random(seed);
        for( int i = 255; i > 0; i-- ) {
            int j = rand.nextInt(i + 1);
            int swap = p[i];
            p[i] = p[j];
            p[j] = swap;
        }
        for( int i = 0; i < 512; i++ ) {
            perm[i] = p[i & 255];
        }
    }

    @Override
    public double getSample( double x, double y, double z ) {
        double fx = Math.floor(x);
        double fy = Math.floor(y);
        double fz = Math.floor(z);
        int xi = (int)((long)fx & 255);
        int yi = (int)((long)fy & 255);
        int zi = (int)((long)fz & 255);
        x -= fx;
        y -= fy;
        z -= fz;
        double u = fade(x);
        double v = fade(y);
        double w = fade(z);

        int a = perm[xi] + yi;
        int aa = perm[a] + zi;
        int ab = perm[a + 1] + zi;
        int b = perm[xi + 1] + yi;
        int ba = perm[b] + zi;
        int bb = perm[b + 1] + zi;

        return lerp(w, lerp(v, lerp(u, grad(perm[aa], x, y, z),
                                       grad(perm[ba], x - 1, y, z)),
                               lerp(u, grad(perm[ab], x, y - 1, z),
                                       grad(perm[bb], x - 1, y - 1, z))),
                       lerp(v, lerp(u, grad(perm[aa + 1], x, y, z - 1),
                                       grad(perm[ba + 1], x - 1, y, z - 1)),
                               lerp(u, grad(perm[ab + 1], x, y - 1, z - 1),
                                       grad(perm[bb + 1], x - 1, y - 1, z - 1))));
    }

    private static double fade( double t ) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp( double t, double a, double b ) {
        return a + t * (b - a);
    }

    /**
     * Dot product of the offset with one of 12 cube-edge gradients chosen by
     * the hash.
     */
    private static double grad( int hash, double x, double y, double z ) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
