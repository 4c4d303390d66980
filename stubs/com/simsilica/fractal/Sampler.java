// Stand-in for the fractal noise library: written from this project's calls.
package com.simsilica.fractal;

/**
 * A value field that can be sampled at any point in space.
 */
public interface Sampler {

    public double getSample( double x, double y, double z );
}
