// Stand-in for the fractal noise library: written from this project's calls.
package com.simsilica.fractal;

import com.google.common.base.MoreObjects;

/**
 * Base for samplers whose output lies between a known minimum and maximum.
 */
public abstract class AbstractSampler implements Sampler {

    private final double min;
    private final double max;

    protected AbstractSampler( double min, double max ) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("min", min)
                .add("max", max)
                .toString();
    }
}
