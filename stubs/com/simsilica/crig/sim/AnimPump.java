// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig.sim;

import com.google.common.base.MoreObjects;
import com.simsilica.crig.RigShape;

/**
 *  Plays one action at a time on a layer of a rig (null for the base
 *  layer): the time advances by step times speed and loops over the
 *  action's length. Every change is passed to the rig at once; the rig's
 *  update() then poses it.
 */
public class AnimPump {

    private final RigShape rig;
    private final String layer;
    private String action;
    private double speed;
    private double time;

    public AnimPump( RigShape rig, String layer ) {
        this.rig = rig;
        this.layer = layer;
    }

    /**
     *  Switches to the action from its start, unless it is already playing,
     *  and sets the speed. Throws IllegalArgumentException for an action the
     *  rig does not have.
     */
    public void setCurrentAction( String name, double speed ) {
        if( !rig.hasAction(name) ) {
            throw new IllegalArgumentException("No action:" + name + " in:" + rig);
        }
        if( !name.equals(action) ) {
            action = name;
            time = 0;
        }
        this.speed = speed;
        apply();
    }

    public void setTime( double time ) {
        this.time = time;
        apply();
    }

    public void update( double step ) {
        if( action == null ) {
            return;
        }
        time += step * speed;
        double length = rig.getActionLength(action);
        if( length > 0 ) {
            time %= length;
            if( time < 0 ) {
                time += length;
            }
        }
        apply();
    }

    private void apply() {
        if( action != null ) {
            rig.setAnimation(layer, action, time);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("layer", layer)
                .add("action", action)
                .add("speed", speed)
                .add("time", time)
                .toString();
    }
}
