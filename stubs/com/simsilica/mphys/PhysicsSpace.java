// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *  Holds the bodies and steps them. A step: every rigid body's driver is
 *  updated; awake bodies get their forces, acceleration (gravity) and
 *  damping integrated into their velocities (semi-implicit Euler) and are
 *  then moved by the collision system, which stops them at the world and at
 *  static bodies; the physics listeners are told; then the contacts between
 *  rigid bodies and those of kinematic parts are found; finally sleepiness is
 *  updated. Each contact goes to the contact dispatcher first and, unless it
 *  was disabled there, to the drivers of the rigid bodies involved.
 */
public class PhysicsSpace<K, S> {

    private final CollisionSystem<K, S> collisions;
    private final BinIndex<K, S> binIndex = new BinIndex<>();
    private final DynArray<PhysicsListener> listeners = new DynArray<>(PhysicsListener.class);
    private volatile ContactListener<K, S> contactDispatcher;
    private final ContactListener<K, S> contactHandler = new ContactHandler();

    public PhysicsSpace( CollisionSystem<K, S> collisions ) {
        this.collisions = collisions;
    }

    public BinIndex<K, S> getBinIndex() {
        return binIndex;
    }

    public void addPhysicsListener( PhysicsListener<K, S> l ) {
        listeners.add(l);
    }

    public void removePhysicsListener( PhysicsListener<K, S> l ) {
        listeners.remove(l);
    }

    public ContactListener<K, S> getContactDispatcher() {
        return contactDispatcher;
    }

    public void setContactDispatcher( ContactListener<K, S> dispatcher ) {
        this.contactDispatcher = dispatcher;
    }

    public void addBody( AbstractBody<K, S> body ) {
        binIndex.add(body);
    }

    public void removeBody( AbstractBody<K, S> body ) {
        binIndex.remove(body);
    }

    /**
     *  Reports to the listener the contacts that the shape would have with
     *  the world and the bodies that the filter selects, if its shape-space
     *  origin were at the location with the orientation.
     */
    public void queryContacts( Vec3d location, Quatd orientation, S shape,
                               QueryFilter<K, S> filter, ContactListener<K, S> results ) {
        collisions.queryContacts(this, location, orientation, shape, filter, results);
    }

    /**
     *  Returns the bodies that the filter selects whose world bounds touch
     *  the volume.
     */
    public Collection<AbstractBody<K, S>> queryBounds( QueryVolume volume, QueryFilter<K, S> filter ) {
        List<AbstractBody<K, S>> result = new ArrayList<>();
        for( RigidBody<K, S> body : binIndex.rigidBodies ) {
            if( filter.accepts(body) && volume.intersects(body.getWorldBounds()) ) {
                result.add(body);
            }
        }
        for( StaticBody<K, S> body : binIndex.staticBodies ) {
            if( filter.accepts(body) && volume.intersects(body.getWorldBounds()) ) {
                result.add(body);
            }
        }
        return result;
    }

    /**
     *  Puts the body's shape-space origin at the location with the
     *  orientation, stopping any motion.
     */
    public void teleport( K id, Vec3d location, Quatd orientation ) {
        AbstractBody<K, S> body = binIndex.getRigidBody(id);
        if( body == null ) {
            body = binIndex.getStaticBody(id);
        }
        if( body == null ) {
            return;
        }
        body.orientation.set(orientation);
        Vec3d offset = orientation.mult(((AbstractShape)body.shape).shapeToBody(new Vec3d(), null));
        body.position.set(location).subtractLocal(offset);
        if( body instanceof RigidBody ) {
            RigidBody<K, S> rb = (RigidBody<K, S>)body;
            rb.linearVelocity.set(0, 0, 0);
            rb.rotationalVelocity.set(0, 0, 0);
            rb.wakeUp(true);
        }
    }

    /**
     *  Advances the space by step seconds. frameTime is the time of the frame
     *  in nanoseconds.
     */
    @SuppressWarnings("unchecked")
    public void update( long frameTime, double step ) {
        List<RigidBody<K, S>> bodies = new ArrayList<>(binIndex.rigidBodies);

        for( RigidBody<K, S> body : bodies ) {
            ControlDriver<K, S> driver = body.getControlDriver();
            if( driver != null ) {
                driver.update(frameTime, step);
            }
        }

        for( RigidBody<K, S> body : bodies ) {
            if( !body.sleepy ) {
                integrate(body, step);
                collisions.move(this, body, step, contactHandler);
            }
        }

        for( PhysicsListener l : listeners.getArray() ) {
            l.afterIntegrate(frameTime, step);
        }

        for( int i = 0; i < bodies.size(); i++ ) {
            RigidBody<K, S> a = bodies.get(i);
            for( int j = i + 1; j < bodies.size(); j++ ) {
                RigidBody<K, S> b = bodies.get(j);
                if( !a.sleepy || !b.sleepy ) {
                    collisions.collide(a, b, contactHandler);
                }
            }
            if( !a.sleepy ) {
                collisions.collideKinematic(this, a, contactHandler);
            }
        }

        for( RigidBody<K, S> body : bodies ) {
            body.updateSleep(step);
        }
    }

    /**
     *  Velocity from forces, acceleration and damping; orientation from the
     *  rotational velocity. Position is left to the collision system.
     */
    protected void integrate( RigidBody<K, S> body, double step ) {
        Vec3d v = body.linearVelocity;
        Vec3d a = body.linearAcceleration;
        Vec3d f = body.force;
        double im = body.inverseMass;
        v.addLocal((a.x + f.x * im) * step, (a.y + f.y * im) * step, (a.z + f.z * im) * step);
        double damping = Math.max(0, Math.min(1, body.linearDamping));
        if( damping > 0 ) {
            v.multLocal(Math.pow(1 - damping, step));
        }
        f.set(0, 0, 0);

        Vec3d w = body.rotationalVelocity;
        double speed = w.length();
        if( speed > 0 ) {
            double half = speed * step * 0.5;
            double s = Math.sin(half) / speed;
            Quatd delta = new Quatd(w.x * s, w.y * s, w.z * s, Math.cos(half));
            body.orientation.set(delta.mult(body.orientation)).normalizeLocal();
        }
    }

    /**
     *  Passes contacts to the dispatcher and then to the drivers.
     */
    private class ContactHandler implements ContactListener<K, S> {
        @Override
        @SuppressWarnings("unchecked")
        public void newContact( Contact<K, S> contact ) {
            ContactListener<K, S> dispatcher = contactDispatcher;
            if( dispatcher != null ) {
                dispatcher.newContact(contact);
                if( contact.isDisabled() ) {
                    return;
                }
            }
            if( contact.body1 != null && contact.body1.getControlDriver() != null ) {
                contact.body1.getControlDriver().newContact(contact);
            }
            if( contact.body2 instanceof RigidBody ) {
                ControlDriver<K, S> driver = ((RigidBody<K, S>)contact.body2).getControlDriver();
                if( driver != null ) {
                    driver.newContact(contact);
                }
            }
        }
    }
}
