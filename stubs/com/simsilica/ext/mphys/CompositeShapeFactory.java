// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  Asks its delegates in the order added; the first non-null shape wins.
 */
public class CompositeShapeFactory<S> implements ShapeFactory<S> {

    private final List<ShapeFactory<S>> delegates = new CopyOnWriteArrayList<>();

    public CompositeShapeFactory() {
    }

    public void addDelegate( ShapeFactory<S> delegate ) {
        delegates.add(delegate);
    }

    @Override
    public S createShape( String shapeName, double scale, Mass mass ) {
        for( ShapeFactory<S> delegate : delegates ) {
            S result = delegate.createShape(shapeName, scale, mass);
            if( result != null ) {
                return result;
            }
        }
        return null;
    }
}
