// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.google.common.base.Function;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.AbstractShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.StaticBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Makes the body of an entity: the shape comes from the shape factory; a
 *  Mass above 0 gives a rigid body, anything else a static one. The shape's
 *  origin is put at the given location. A rigid body gets the entity's
 *  Gravity (else DEFAULT_GRAVITY) as acceleration and its Impulse as starting
 *  velocities, and is then given to each dynamic initializer.
 */
public class EntityBodyFactory<S> {

    static Logger log = LoggerFactory.getLogger(EntityBodyFactory.class);

    public static final Vec3d DEFAULT_GRAVITY = new Vec3d(0, -20, 0);

    private final EntityData ed;
    private final ShapeFactory<S> shapeFactory;
    private final DynArray<Function> dynamicInitializers = new DynArray<>(Function.class);

    public EntityBodyFactory( EntityData ed, ShapeFactory<S> shapeFactory ) {
        this.ed = ed;
        this.shapeFactory = shapeFactory;
    }

    /**
     *  Adds a function that is called with each new rigid body.
     */
    public void addDynamicInitializer( Function<RigidBody<EntityId, S>, Void> initializer ) {
        dynamicInitializers.add(initializer);
    }

    /**
     *  Returns the new body, or null when the shape factory has no shape
     *  for the name.
     */
    @SuppressWarnings("unchecked")
    public AbstractBody<EntityId, S> createBody( EntityId id, Vec3d location, Quatd orientation,
                                                 ShapeInfo info, Mass mass ) {
        String name = info.getShapeName(ed);
        S shape = shapeFactory.createShape(name, info.getScale(), mass);
        if( shape == null ) {
            log.warn("No shape for:" + name + " of entity:" + id);
            return null;
        }
        AbstractBody<EntityId, S> body;
        if( mass != null && mass.getMass() > 0 ) {
            RigidBody<EntityId, S> rigid = new RigidBody<>(id, shape, mass.getMass());
            Gravity gravity = ed.getComponent(id, Gravity.class);
            rigid.setLinearAcceleration(gravity != null ? gravity.getAcceleration() : DEFAULT_GRAVITY);
            Impulse impulse = ed.getComponent(id, Impulse.class);
            if( impulse != null ) {
                rigid.getLinearVelocity().set(impulse.getLinearVelocity());
                rigid.setRotationalVelocity(impulse.getAngularVelocity());
            }
            body = rigid;
        } else {
            body = new StaticBody<>(id, shape);
        }
        body.orientation.set(orientation);
        Vec3d offset = body.orientation.mult(((AbstractShape)shape).shapeToBody(new Vec3d(), null));
        body.position.set(location).subtractLocal(offset);

        if( body instanceof RigidBody ) {
            for( Function f : dynamicInitializers.getArray() ) {
                f.apply(body);
            }
        }
        return body;
    }
}
