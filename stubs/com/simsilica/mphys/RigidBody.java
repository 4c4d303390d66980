// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;

/**
 *  A moving body with mass. Forces added during a step are applied at the
 *  next integration and then cleared. The temperature is a running measure
 *  of how much the body moves; a body that stays cold for a while becomes
 *  sleepy and is no longer integrated until something wakes it.
 */
public class RigidBody<K, S> extends AbstractBody<K, S> {

    static final double SLEEP_TEMPERATURE = 0.0025;
    static final double SLEEP_DELAY = 1.0;

    final Vec3d linearVelocity = new Vec3d();
    final Vec3d rotationalVelocity = new Vec3d();
    final Vec3d linearAcceleration = new Vec3d();
    final Vec3d force = new Vec3d();
    double linearDamping = 0;
    double inverseMass;
    double temperature = 1;
    double coldTime = 0;
    boolean sleepy;
    private ControlDriver<K, S> driver;

    public RigidBody( K id, S shape, double mass ) {
        super(id, shape);
        this.inverseMass = mass > 0 ? 1.0 / mass : 0;
    }

    /**
     *  The live velocity: changing it changes the body.
     */
    public Vec3d getLinearVelocity() {
        return linearVelocity;
    }

    /**
     *  The constant acceleration (gravity) of the body; the value is copied.
     */
    public void setLinearAcceleration( Vec3d acceleration ) {
        linearAcceleration.set(acceleration);
    }

    /**
     *  The fraction of velocity lost per second, 0 to 1.
     */
    public void setLinearDamping( double damping ) {
        this.linearDamping = damping;
    }

    /**
     *  The live rotational velocity in radians per second around each axis.
     */
    public Vec3d getRotationalVelocity() {
        return rotationalVelocity;
    }

    public void setRotationalVelocity( Vec3d v ) {
        rotationalVelocity.set(v);
    }

    public void setRotationalVelocity( double x, double y, double z ) {
        rotationalVelocity.set(x, y, z);
    }

    /**
     *  Adds a force (mass times acceleration) for the next integration.
     */
    public void addForce( Vec3d f ) {
        force.addLocal(f);
    }

    public double getInverseMass() {
        return inverseMass;
    }

    public double getTemperature() {
        return temperature;
    }

    public void wakeUp() {
        wakeUp(false);
    }

    /**
     *  Makes the body active. With hot true the temperature is also raised so
     *  that the body stays awake for at least the sleep delay.
     */
    public void wakeUp( boolean hot ) {
        sleepy = false;
        coldTime = 0;
        if( hot ) {
            temperature = 1;
        }
    }

    public boolean isSleepy() {
        return sleepy;
    }

    /**
     *  Puts the body to sleep now: it stops and is not integrated until woken.
     */
    public void makeSleepy() {
        sleepy = true;
        temperature = 0;
        linearVelocity.set(0, 0, 0);
        rotationalVelocity.set(0, 0, 0);
    }

    /**
     *  Replaces the shape, keeping the shape's origin where it is in the world.
     */
    public void morph( S newShape ) {
        Vec3d origin = localToWorld(((AbstractShape)shape).shapeToBody(new Vec3d(), null), null);
        this.shape = newShape;
        Vec3d offset = orientation.mult(((AbstractShape)newShape).shapeToBody(new Vec3d(), null));
        position.set(origin).subtractLocal(offset);
        wakeUp();
    }

    public ControlDriver<K, S> getControlDriver() {
        return driver;
    }

    /**
     *  Sets the driver that is updated every physics step and told about the
     *  body's contacts; a new driver is initialized with this body.
     */
    public void setControlDriver( ControlDriver<K, S> driver ) {
        if( this.driver == driver ) {
            return;
        }
        this.driver = driver;
        if( driver != null ) {
            driver.initialize(this);
        }
    }

    /**
     *  Updates the temperature from the current motion and falls asleep after
     *  staying cold for the sleep delay.
     */
    void updateSleep( double step ) {
        if( sleepy ) {
            return;
        }
        double motion = linearVelocity.lengthSq() + rotationalVelocity.lengthSq();
        double blend = Math.min(1, step * 5);
        temperature += (motion - temperature) * blend;
        if( temperature < SLEEP_TEMPERATURE ) {
            coldTime += step;
            if( coldTime >= SLEEP_DELAY ) {
                makeSleepy();
            }
        } else {
            coldTime = 0;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", id)
                .add("position", position)
                .add("orientation", orientation)
                .add("velocity", linearVelocity)
                .add("sleepy", sleepy)
                .add("shape", shape)
                .toString();
    }
}
