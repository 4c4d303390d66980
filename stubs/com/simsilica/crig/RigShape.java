// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;
import com.simsilica.mphys.AaBBox;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  A body shape posed by a rig. Its root part is a group holding the body's
 *  solid box, so attachments can be added to it. The pose comes from the
 *  action playing on each animation layer (set by AnimPumps) and from the
 *  mix values: an attachment point sits at its rest offset, or where the
 *  playing action's track for it puts it, plus each mix's offset times the
 *  mix value, all times the shape's scale.
 */
public class RigShape extends MBlockShape implements CharacterRig {

    private final RigType type;
    private final double scale;
    private final Map<String, AttachmentPoint> points = new LinkedHashMap<>();
    private final Map<String, Double> mixValues = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    RigShape( RigType type, String shapeName, double scale, double mass ) {
        super(createRoot(type, shapeName, scale, mass));
        this.type = type;
        this.scale = scale;
        for( String name : type.mixes.keySet() ) {
            mixValues.put(name, 0.0);
        }
        for( String name : type.points.keySet() ) {
            points.put(name, new AttachmentPoint(this, name));
        }
    }

    private static Part createRoot( RigType type, String shapeName, double scale, double mass ) {
        Group root = new Group(shapeName);
        root.addChild(new BodyPart(shapeName + ":body",
                                   new AaBBox(vec(type.boundsMin, scale), vec(type.boundsMax, scale)), mass));
        return root;
    }

    public boolean hasAction( String name ) {
        return type.actions.containsKey(name);
    }

    @Override
    public AttachmentPoint getAttachmentPoint( String name ) {
        return points.get(name);
    }

    /**
     *  Sets how much of the named mix is applied, usually 0 to 1.
     */
    public synchronized void setMix( String name, double value ) {
        if( !mixValues.containsKey(name) ) {
            throw new IllegalArgumentException("Rig " + type.name + " has no mix:" + name);
        }
        mixValues.put(name, value);
    }

    /**
     *  The length in seconds of the named action.
     */
    public double getActionLength( String action ) {
        RigType.Action a = type.actions.get(action);
        if( a == null ) {
            throw new IllegalArgumentException("Rig " + type.name + " has no action:" + action);
        }
        return a.length;
    }

    /**
     *  Plays the action at the time on the layer (null for the base layer).
     */
    public synchronized void setAnimation( String layer, String action, double time ) {
        RigType.Action a = type.actions.get(action);
        if( a == null ) {
            throw new IllegalArgumentException("Rig " + type.name + " has no action:" + action);
        }
        layers.put(layer == null ? "" : layer, new Layer(a, time));
    }

    /**
     *  Poses the rig: moves every attachment point to the current pose.
     */
    public void update() {
        for( AttachmentPoint p : points.values() ) {
            p.update();
        }
    }

    /**
     *  Sets the translation and rotation of the named point for the current pose.
     */
    synchronized void pose( String name, Vec3d translation, Quatd rotation ) {
        RigType.Point point = type.points.get(name);
        double[] offset = point.offset;
        for( Layer layer : layers.values() ) {
            List<RigType.Key> track = layer.action.tracks.get(name);
            if( track != null && !track.isEmpty() ) {
                offset = sample(track, layer.time);
            }
        }
        translation.set(offset[0], offset[1], offset[2]);
        for( Map.Entry<String, Double> e : mixValues.entrySet() ) {
            double[] mix = type.mixes.get(e.getKey()).get(name);
            if( mix != null ) {
                translation.addLocal(mix[0] * e.getValue(), mix[1] * e.getValue(), mix[2] * e.getValue());
            }
        }
        translation.multLocal(scale);
        rotation.fromAngles(Math.toRadians(point.angles[0]), Math.toRadians(point.angles[1]),
                            Math.toRadians(point.angles[2]));
    }

    private static double[] sample( List<RigType.Key> track, double time ) {
        RigType.Key first = track.get(0);
        if( time <= first.time ) {
            return first.offset;
        }
        for( int i = 1; i < track.size(); i++ ) {
            RigType.Key next = track.get(i);
            if( time <= next.time ) {
                RigType.Key prev = track.get(i - 1);
                double span = next.time - prev.time;
                double t = span <= 0 ? 1 : (time - prev.time) / span;
                return new double[] {
                    prev.offset[0] + (next.offset[0] - prev.offset[0]) * t,
                    prev.offset[1] + (next.offset[1] - prev.offset[1]) * t,
                    prev.offset[2] + (next.offset[2] - prev.offset[2]) * t
                };
            }
        }
        return track.get(track.size() - 1).offset;
    }

    private static Vec3d vec( double[] v, double scale ) {
        return new Vec3d(v[0] * scale, v[1] * scale, v[2] * scale);
    }

    @Override
    public synchronized String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("type", type.name)
                .add("scale", scale)
                .add("layers", layers)
                .add("mixes", mixValues)
                .toString();
    }

    private static class Layer {
        final RigType.Action action;
        final double time;

        Layer( RigType.Action action, double time ) {
            this.action = action;
            this.time = time;
        }

        @Override
        public String toString() {
            return action.name + "@" + time;
        }
    }

    /**
     *  The solid box of the rig's body.
     */
    private static class BodyPart extends Part {
        private final AaBBox bounds;

        BodyPart( String name, AaBBox bounds, double mass ) {
            super(name, mass);
            this.bounds = bounds;
        }

        @Override
        protected AaBBox getLocalBounds() {
            return new AaBBox(bounds.min, bounds.max);
        }
    }
}
