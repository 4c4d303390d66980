// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Passes each shape name to the factory registered for its type (the text
 *  after the last '.' of the last comma-separated part), or to the default
 *  factory.
 */
public class ShapeFactoryRegistry<S> implements ShapeFactory<S> {

    private final Map<String, ShapeFactory<S>> factories = new ConcurrentHashMap<>();
    private volatile ShapeFactory<S> defaultFactory;

    public ShapeFactoryRegistry() {
    }

    public void registerFactory( String type, ShapeFactory<S> factory ) {
        factories.put(type, factory);
    }

    public void setDefaultFactory( ShapeFactory<S> factory ) {
        this.defaultFactory = factory;
    }

    @Override
    public S createShape( String shapeName, double scale, Mass mass ) {
        String last = shapeName.substring(shapeName.lastIndexOf(',') + 1);
        int dot = last.lastIndexOf('.');
        String type = dot < 0 ? "" : last.substring(dot + 1);
        ShapeFactory<S> factory = factories.get(type);
        if( factory == null ) {
            factory = defaultFactory;
        }
        return factory == null ? null : factory.createShape(shapeName, scale, mass);
    }
}
