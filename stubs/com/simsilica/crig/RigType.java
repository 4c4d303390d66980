// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig;

import com.google.common.base.MoreObjects;
import com.simsilica.ext.mphys.Mass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  A kind of rig as loaded by RigProtocol: the body's box, the actions with
 *  their lengths and attachment point tracks, the mixes and the attachment
 *  points with their rest offsets. Offsets are in unscaled shape space.
 */
public class RigType {

    final String name;
    final double[] boundsMin;
    final double[] boundsMax;
    final Map<String, Action> actions = new LinkedHashMap<>();
    final Map<String, Map<String, double[]>> mixes = new LinkedHashMap<>();
    final Map<String, Point> points = new LinkedHashMap<>();

    RigType( String name, double[] boundsMin, double[] boundsMax ) {
        this.name = name;
        this.boundsMin = boundsMin;
        this.boundsMax = boundsMax;
    }

    /**
     *  A new rig shape of this type with the given scale and mass (null
     *  mass is 0).
     */
    public RigShape createShape( String shapeName, double scale, Mass mass ) {
        return new RigShape(this, shapeName, scale, mass == null ? 0 : mass.getMass());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name)
                .add("actions", actions.keySet())
                .add("mixes", mixes.keySet())
                .add("points", points.keySet())
                .toString();
    }

    static class Action {
        final String name;
        final double length;
        final Map<String, List<Key>> tracks = new LinkedHashMap<>();

        Action( String name, double length ) {
            this.name = name;
            this.length = length;
        }

        /**
         *  Adds the key to the point's track, keeping the track in time order.
         */
        void addKey( String point, Key key ) {
            List<Key> track = tracks.computeIfAbsent(point, k -> new ArrayList<>());
            track.add(key);
            Collections.sort(track, (a, b) -> Double.compare(a.time, b.time));
        }
    }

    static class Key {
        final double time;
        final double[] offset;

        Key( double time, double[] offset ) {
            this.time = time;
            this.offset = offset;
        }
    }

    static class Point {
        final String name;
        final double[] offset;
        final double[] angles;

        Point( String name, double[] offset, double[] angles ) {
            this.name = name;
            this.offset = offset;
            this.angles = angles;
        }
    }
}
