// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

/**
 *  Builds body shapes from shape names; returns null for names it does not handle.
 */
public interface ShapeFactory<S> {

    public S createShape( String shapeName, double scale, Mass mass );
}
