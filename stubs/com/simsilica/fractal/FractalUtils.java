// Stand-in for the fractal noise library: written from this project's calls.
package com.simsilica.fractal;

public class FractalUtils {

    private FractalUtils() {
    }

    /**
     * Maps value from the range min..max onto 0..1 (values outside the range
     * land outside 0..1).
     */
    public static double normalize( double value, double min, double max ) {
        return (value - min) / (max - min);
    }
}
