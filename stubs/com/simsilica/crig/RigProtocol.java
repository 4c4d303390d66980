// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads rig types from classpath resources. A rig type "X.rt" is described
 *  by the rig resource "X" (for example /rigs/human/female/human-female.rig
 *  for the type /rigs/human/female/human-female.rig.rt), a JSON object:
 *  <pre>
 *  { "name": "human-female",
 *    "bounds": { "min": [x, y, z], "max": [x, y, z] },
 *    "actions": [ { "name": "Walk", "length": 1.0,
 *                   "tracks": { "hand.right": [ { "time": 0, "offset": [x, y, z] }, ... ] } } ],
 *    "mixes": [ { "name": "Swing", "offsets": { "hand.right": [x, y, z] } } ],
 *    "attachments": [ { "name": "hand.right", "offset": [x, y, z], "angles": [x, y, z] } ] }
 *  </pre>
 *  The bounds are the solid box of the body; lengths and key times are in
 *  seconds; offsets are shape-space positions (y up, z forward, origin at
 *  the feet); angles are in degrees. Tracks and angles are optional.
 */
public class RigProtocol {

    static Logger log = LoggerFactory.getLogger(RigProtocol.class);

    private static final Gson gson = new Gson();

    private RigProtocol() {
    }

    public static RigType loadRigType( String resource ) throws IOException {
        String rig = resource.endsWith(".rt") ? resource.substring(0, resource.length() - 3) : resource;
        InputStream in = RigProtocol.class.getResourceAsStream(rig);
        if( in == null ) {
            throw new IOException("Rig resource not found:" + rig);
        }
        RigJson json;
        try( Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8) ) {
            json = gson.fromJson(reader, RigJson.class);
        }
        if( json == null || json.bounds == null ) {
            throw new IOException("No bounds in rig:" + rig);
        }
        RigType result = new RigType(json.name, vector(json.bounds.min, rig), vector(json.bounds.max, rig));
        if( json.actions != null ) {
            for( ActionJson a : json.actions ) {
                RigType.Action action = new RigType.Action(a.name, a.length);
                if( a.tracks != null ) {
                    for( Map.Entry<String, List<KeyJson>> e : a.tracks.entrySet() ) {
                        for( KeyJson k : e.getValue() ) {
                            action.addKey(e.getKey(), new RigType.Key(k.time, vector(k.offset, rig)));
                        }
                    }
                }
                result.actions.put(a.name, action);
            }
        }
        if( json.mixes != null ) {
            for( MixJson m : json.mixes ) {
                Map<String, double[]> offsets = new java.util.LinkedHashMap<>();
                if( m.offsets != null ) {
                    for( Map.Entry<String, double[]> e : m.offsets.entrySet() ) {
                        offsets.put(e.getKey(), vector(e.getValue(), rig));
                    }
                }
                result.mixes.put(m.name, offsets);
            }
        }
        if( json.attachments != null ) {
            for( PointJson p : json.attachments ) {
                double[] angles = p.angles == null ? new double[3] : vector(p.angles, rig);
                result.points.put(p.name, new RigType.Point(p.name, vector(p.offset, rig), angles));
            }
        }
        log.info("Loaded rig:" + result);
        return result;
    }

    private static double[] vector( double[] v, String rig ) throws IOException {
        if( v == null || v.length != 3 ) {
            throw new IOException("Expected [x, y, z] in rig:" + rig);
        }
        return v;
    }

    private static class RigJson {
        String name;
        BoundsJson bounds;
        List<ActionJson> actions;
        List<MixJson> mixes;
        List<PointJson> attachments;
    }

    private static class BoundsJson {
        double[] min;
        double[] max;
    }

    private static class ActionJson {
        String name;
        double length;
        Map<String, List<KeyJson>> tracks;
    }

    private static class KeyJson {
        double time;
        double[] offset;
    }

    private static class MixJson {
        String name;
        Map<String, double[]> offsets;
    }

    private static class PointJson {
        String name;
        double[] offset;
        double[] angles;
    }
}
