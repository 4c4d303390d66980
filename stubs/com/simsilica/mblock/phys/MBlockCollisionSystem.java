// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.collect.Iterators;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mphys.AaBBox;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.CollisionSystem;
import com.simsilica.mphys.ContactListener;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.QueryFilter;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.StaticBody;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Collision of block shapes with the world's cells, with the cells of
 *  static bodies and with each other. A world cell whose block type is not 0
 *  is a solid unit box; so is every non-empty cell of a static body's cell
 *  array part. Rigid bodies collide as the world-aligned box around their
 *  solid (non-kinematic) parts.
 *
 *  A rigid body moves one axis at a time (y, then x, then z); every solid
 *  box in the way gives a contact, and the enabled ones stop the move at
 *  their face and take away the velocity on that axis. Stopping on the
 *  ground also applies the contact's friction to the horizontal velocity.
 *  A body found already inside solid boxes is first pushed out the shortest
 *  way (never down). Overlapping rigid bodies are pushed apart along the
 *  axis of least overlap, shared by their inverse masses.
 */
public class MBlockCollisionSystem<K> implements CollisionSystem<K, MBlockShape> {

    static final double EPSILON = 1e-6;

    private final World world;

    public MBlockCollisionSystem( World world ) {
        this.world = world;
    }

    /**
     *  The solid world cells along the ray, nearest first, up to the limit
     *  (in lengths of the ray direction).
     */
    public Iterator<BlockIterator.Intersection> rayIterator( Rayd ray, double limit ) {
        return Iterators.filter(new BlockIterator(ray, limit),
                                i -> MaskUtils.getType(world.getWorldCell(center(i.getBlock().x, i.getBlock().y, i.getBlock().z))) != 0);
    }

    @Override
    public void move( PhysicsSpace<K, MBlockShape> space, RigidBody<K, MBlockShape> body, double step,
                      ContactListener<K, MBlockShape> contacts ) {
        Vec3d v = body.getLinearVelocity();
        AaBBox bodyBounds = body.shape.getBodyBounds();
        if( bodyBounds == null ) {
            body.position.addLocal(v.mult(step));
            return;
        }
        AaBBox rel = bodyBounds.transform(body.orientation, new Vec3d(), bodyBounds);
        Part root = body.shape.getPart();

        pushOut(space, body, rel, root, contacts);

        for( int axis : new int[] { 1, 0, 2 } ) {
            double d = get(v, axis) * step;
            if( d == 0 ) {
                continue;
            }
            AaBBox oldBox = offset(rel, body.position);
            AaBBox newBox = offset(oldBox, axis, d);
            AaBBox region = new AaBBox(oldBox.min, oldBox.max).merge(newBox);
            double allowed = d;
            boolean blocked = false;
            double friction = 0;
            for( Blocker b : gather(space, region, true, null) ) {
                if( !newBox.intersects(b.box, EPSILON) ) {
                    continue;
                }
                double face;
                double penetration;
                if( d < 0 ) {
                    face = get(b.box.max, axis);
                    if( face > get(oldBox.min, axis) + EPSILON ) {
                        continue; // not in the way: already overlapping, pushOut's job
                    }
                    penetration = face - get(newBox.min, axis);
                } else {
                    face = get(b.box.min, axis);
                    if( face < get(oldBox.max, axis) - EPSILON ) {
                        continue;
                    }
                    penetration = get(newBox.max, axis) - face;
                }
                MBlockContact<K> c = createContact(body, b.body, root, b.part, 0, b.type);
                set(c.contactNormal, axis, d < 0 ? 1 : -1);
                c.penetration = penetration;
                overlapCenter(newBox, b.box, c.contactPoint);
                set(c.contactPoint, axis, face);
                contacts.newContact(c);
                if( c.isDisabled() ) {
                    continue;
                }
                if( d < 0 ) {
                    allowed = Math.max(allowed, face - get(oldBox.min, axis));
                } else {
                    allowed = Math.min(allowed, face - get(oldBox.max, axis));
                }
                blocked = true;
                friction = Math.max(friction, c.friction);
            }
            set(body.position, axis, get(body.position, axis) + allowed);
            if( blocked ) {
                double vn = get(v, axis);
                set(v, axis, 0);
                if( axis == 1 && d < 0 ) {
                    applyFriction(v, friction * Math.abs(vn));
                }
            }
        }
    }

    @Override
    public void collide( RigidBody<K, MBlockShape> a, RigidBody<K, MBlockShape> b,
                         ContactListener<K, MBlockShape> contacts ) {
        AaBBox ba = a.shape.getBodyBounds();
        AaBBox bb = b.shape.getBodyBounds();
        if( ba == null || bb == null ) {
            return;
        }
        ba.transform(a.orientation, a.position, ba);
        bb.transform(b.orientation, b.position, bb);
        if( !ba.intersects(bb, EPSILON) ) {
            return;
        }
        MBlockContact<K> c = createContact(a, b, a.shape.getPart(), b.shape.getPart(), 0, 0);
        separate(ba, bb, c);
        contacts.newContact(c);
        if( c.isDisabled() ) {
            return;
        }
        double ia = a.getInverseMass();
        double ib = b.getInverseMass();
        double total = ia + ib;
        if( total == 0 ) {
            return;
        }
        Vec3d n = c.contactNormal;
        a.position.addLocal(n.mult(c.penetration * ia / total));
        b.position.addLocal(n.mult(-c.penetration * ib / total));
        // Take away the velocity with which they approach each other
        double approach = a.getLinearVelocity().subtract(b.getLinearVelocity()).dot(n);
        if( approach < 0 ) {
            double impulse = -approach / total;
            a.getLinearVelocity().addLocal(n.mult(impulse * ia));
            b.getLinearVelocity().addLocal(n.mult(-impulse * ib));
        }
        a.wakeUp();
        b.wakeUp();
    }

    @Override
    public void collideKinematic( PhysicsSpace<K, MBlockShape> space, RigidBody<K, MBlockShape> body,
                                  ContactListener<K, MBlockShape> contacts ) {
        Vec3d cog = null;
        for( Part.Leaf leaf : body.shape.getLeaves() ) {
            if( !leaf.kinematic ) {
                continue;
            }
            AaBBox local = leaf.part.getLocalBounds();
            if( local == null ) {
                continue;
            }
            if( cog == null ) {
                cog = body.shape.getMass().getCog();
            }
            Vec3d wPos = body.localToWorld(leaf.position.subtract(cog), null);
            Quatd wRot = body.orientation.mult(leaf.orientation);
            AaBBox box = local.transform(wRot, wPos, local);
            for( Blocker b : gather(space, box, true, null) ) {
                if( !box.intersects(b.box, EPSILON) ) {
                    continue;
                }
                MBlockContact<K> c = createContact(body, b.body, leaf.part, b.part, leaf.part.getType(), b.type);
                separate(box, b.box, c);
                contacts.newContact(c);
            }
            for( RigidBody<K, MBlockShape> other : space.getBinIndex().getRigidBodies() ) {
                if( other == body ) {
                    continue;
                }
                AaBBox ob = other.shape.getBodyBounds();
                if( ob == null || !box.intersects(ob.transform(other.orientation, other.position, ob), EPSILON) ) {
                    continue;
                }
                MBlockContact<K> c = createContact(body, other, leaf.part, other.shape.getPart(), leaf.part.getType(), 0);
                separate(box, ob, c);
                contacts.newContact(c);
            }
        }
    }

    @Override
    public void queryContacts( PhysicsSpace<K, MBlockShape> space, Vec3d location, Quatd orientation,
                               MBlockShape shape, QueryFilter<K, MBlockShape> filter,
                               ContactListener<K, MBlockShape> results ) {
        for( Part.Leaf leaf : shape.getLeaves() ) {
            AaBBox local = leaf.part.getLocalBounds();
            if( local == null ) {
                continue;
            }
            Vec3d wPos = orientation.mult(leaf.position).addLocal(location);
            Quatd wRot = orientation.mult(leaf.orientation);
            AaBBox box = local.transform(wRot, wPos, local);
            for( Blocker b : gather(space, box, filter.acceptsWorld(), filter) ) {
                if( !box.intersects(b.box, EPSILON) ) {
                    continue;
                }
                MBlockContact<K> c = createContact(null, b.body, leaf.part, b.part, leaf.part.getType(), b.type);
                separate(box, b.box, c);
                results.newContact(c);
            }
            for( RigidBody<K, MBlockShape> other : space.getBinIndex().getRigidBodies() ) {
                if( !filter.accepts(other) ) {
                    continue;
                }
                AaBBox ob = other.shape.getBodyBounds();
                if( ob == null || !box.intersects(ob.transform(other.orientation, other.position, ob), EPSILON) ) {
                    continue;
                }
                MBlockContact<K> c = createContact(null, other, leaf.part, other.shape.getPart(), leaf.part.getType(), 0);
                separate(box, ob, c);
                results.newContact(c);
            }
        }
    }

    /**
     *  Pushes the body out of the solid boxes it is inside of, along the
     *  shortest way that is not down. Each overlap is reported as a contact
     *  and disabled ones are left alone.
     */
    protected void pushOut( PhysicsSpace<K, MBlockShape> space, RigidBody<K, MBlockShape> body,
                            AaBBox rel, Part root, ContactListener<K, MBlockShape> contacts ) {
        AaBBox box = offset(rel, body.position);
        // Needed push: +y, +x, -x, +z, -z
        double[] push = new double[5];
        boolean any = false;
        for( Blocker b : gather(space, box, true, null) ) {
            if( !box.intersects(b.box, EPSILON) ) {
                continue;
            }
            double[] p = pushes(box, b.box);
            MBlockContact<K> c = createContact(body, b.body, root, b.part, 0, b.type);
            int best = smallest(p);
            setPushNormal(c.contactNormal, best);
            c.penetration = p[best];
            overlapCenter(box, b.box, c.contactPoint);
            contacts.newContact(c);
            if( c.isDisabled() ) {
                continue;
            }
            any = true;
            for( int i = 0; i < 5; i++ ) {
                push[i] = Math.max(push[i], p[i]);
            }
        }
        if( !any ) {
            return;
        }
        int best = smallest(push);
        Vec3d n = new Vec3d();
        setPushNormal(n, best);
        body.position.addLocal(n.mult(push[best]));
        Vec3d v = body.getLinearVelocity();
        double into = v.dot(n);
        if( into < 0 ) {
            v.subtractLocal(n.mult(into));
        }
    }

    /**
     *  The solid boxes touching the region: world cells (when world is true)
     *  and the cells of the static bodies the filter accepts (all when null).
     */
    protected List<Blocker> gather( PhysicsSpace<K, MBlockShape> space, AaBBox region, boolean includeWorld,
                                    QueryFilter<K, MBlockShape> filter ) {
        List<Blocker> result = new ArrayList<>();
        if( includeWorld ) {
            int x0 = (int)Math.floor(region.min.x + EPSILON);
            int y0 = (int)Math.floor(region.min.y + EPSILON);
            int z0 = (int)Math.floor(region.min.z + EPSILON);
            int x1 = (int)Math.ceil(region.max.x - EPSILON) - 1;
            int y1 = (int)Math.ceil(region.max.y - EPSILON) - 1;
            int z1 = (int)Math.ceil(region.max.z - EPSILON) - 1;
            for( int y = y0; y <= y1; y++ ) {
                for( int z = z0; z <= z1; z++ ) {
                    for( int x = x0; x <= x1; x++ ) {
                        int type = MaskUtils.getType(world.getWorldCell(center(x, y, z)));
                        if( type != 0 ) {
                            result.add(new Blocker(new AaBBox(new Vec3d(x, y, z), new Vec3d(x + 1, y + 1, z + 1)),
                                                   type, null, null));
                        }
                    }
                }
            }
        }
        for( StaticBody<K, MBlockShape> body : space.getBinIndex().getStaticBodies() ) {
            if( filter != null && !filter.accepts(body) ) {
                continue;
            }
            if( !body.getWorldBounds().intersects(region, EPSILON) ) {
                continue;
            }
            addStaticBlockers(body, region, result);
        }
        return result;
    }

    private void addStaticBlockers( StaticBody<K, MBlockShape> body, AaBBox region, List<Blocker> result ) {
        Vec3d cog = body.shape.getMass().getCog();
        for( Part.Leaf leaf : body.shape.getLeaves() ) {
            AaBBox local = leaf.part.getLocalBounds();
            if( local == null ) {
                continue;
            }
            Vec3d wPos = body.localToWorld(leaf.position.subtract(cog), null);
            Quatd wRot = body.orientation.mult(leaf.orientation);
            CellArray cells = leaf.part instanceof CellArrayPart ? ((CellArrayPart)leaf.part).getCells() : null;
            if( cells == null ) {
                AaBBox box = local.transform(wRot, wPos, local);
                if( box.intersects(region, EPSILON) ) {
                    result.add(new Blocker(box, leaf.part.getType(), body, leaf.part));
                }
                continue;
            }
            double s = ((CellArrayPart)leaf.part).getScale();
            // The region in the part's cell space
            Quatd inv = wRot.inverse();
            AaBBox inPart = region.transform(inv, inv.mult(wPos).multLocal(-1), null);
            int x0 = Math.max(0, (int)Math.floor(inPart.min.x / s));
            int y0 = Math.max(0, (int)Math.floor(inPart.min.y / s));
            int z0 = Math.max(0, (int)Math.floor(inPart.min.z / s));
            int x1 = Math.min(cells.getSizeX() - 1, (int)Math.floor(inPart.max.x / s));
            int y1 = Math.min(cells.getSizeY() - 1, (int)Math.floor(inPart.max.y / s));
            int z1 = Math.min(cells.getSizeZ() - 1, (int)Math.floor(inPart.max.z / s));
            for( int y = y0; y <= y1; y++ ) {
                for( int z = z0; z <= z1; z++ ) {
                    for( int x = x0; x <= x1; x++ ) {
                        int type = MaskUtils.getType(cells.getCell(x, y, z));
                        if( type == 0 ) {
                            continue;
                        }
                        AaBBox box = new AaBBox(new Vec3d(x * s, y * s, z * s),
                                                new Vec3d((x + 1) * s, (y + 1) * s, (z + 1) * s));
                        box.transform(wRot, wPos, box);
                        if( box.intersects(region, EPSILON) ) {
                            result.add(new Blocker(box, type, body, leaf.part));
                        }
                    }
                }
            }
        }
    }

    private MBlockContact<K> createContact( RigidBody<K, MBlockShape> body1, AbstractBody<K, MBlockShape> body2,
                                            Part part1, Part part2, int type1, int type2 ) {
        MBlockContact<K> c = new MBlockContact<>();
        c.body1 = body1;
        c.body2 = body2;
        c.part1 = part1;
        c.part2 = part2;
        c.type1 = type1;
        c.type2 = type2;
        return c;
    }

    /**
     *  Sets the contact's normal (from b toward a), penetration and point from
     *  the axis of least overlap of two boxes.
     */
    private static void separate( AaBBox a, AaBBox b, MBlockContact<?> c ) {
        int best = -1;
        double least = Double.POSITIVE_INFINITY;
        for( int axis = 0; axis < 3; axis++ ) {
            double overlap = Math.min(get(a.max, axis), get(b.max, axis)) - Math.max(get(a.min, axis), get(b.min, axis));
            if( overlap < least ) {
                least = overlap;
                best = axis;
            }
        }
        double ca = get(a.min, best) + get(a.max, best);
        double cb = get(b.min, best) + get(b.max, best);
        c.contactNormal.set(0, 0, 0);
        set(c.contactNormal, best, ca >= cb ? 1 : -1);
        c.penetration = least;
        overlapCenter(a, b, c.contactPoint);
    }

    /**
     *  How far box has to move to get out of solid: +y, +x, -x, +z, -z.
     */
    private static double[] pushes( AaBBox box, AaBBox solid ) {
        return new double[] {
            solid.max.y - box.min.y,
            solid.max.x - box.min.x,
            box.max.x - solid.min.x,
            solid.max.z - box.min.z,
            box.max.z - solid.min.z
        };
    }

    private static int smallest( double[] values ) {
        int best = 0;
        for( int i = 1; i < values.length; i++ ) {
            if( values[i] < values[best] ) {
                best = i;
            }
        }
        return best;
    }

    private static void setPushNormal( Vec3d n, int push ) {
        switch( push ) {
            case 0: n.set(0, 1, 0); break;
            case 1: n.set(1, 0, 0); break;
            case 2: n.set(-1, 0, 0); break;
            case 3: n.set(0, 0, 1); break;
            default: n.set(0, 0, -1); break;
        }
    }

    private static void applyFriction( Vec3d v, double amount ) {
        double speed = Math.sqrt(v.x * v.x + v.z * v.z);
        if( speed <= amount ) {
            v.x = 0;
            v.z = 0;
        } else if( amount > 0 ) {
            double scale = (speed - amount) / speed;
            v.x *= scale;
            v.z *= scale;
        }
    }

    private static Vec3d center( int x, int y, int z ) {
        return new Vec3d(x + 0.5, y + 0.5, z + 0.5);
    }

    private static void overlapCenter( AaBBox a, AaBBox b, Vec3d store ) {
        store.set((Math.max(a.min.x, b.min.x) + Math.min(a.max.x, b.max.x)) * 0.5,
                  (Math.max(a.min.y, b.min.y) + Math.min(a.max.y, b.max.y)) * 0.5,
                  (Math.max(a.min.z, b.min.z) + Math.min(a.max.z, b.max.z)) * 0.5);
    }

    private static AaBBox offset( AaBBox box, Vec3d offset ) {
        return new AaBBox(box.min.add(offset), box.max.add(offset));
    }

    private static AaBBox offset( AaBBox box, int axis, double d ) {
        AaBBox result = new AaBBox(box.min, box.max);
        set(result.min, axis, get(result.min, axis) + d);
        set(result.max, axis, get(result.max, axis) + d);
        return result;
    }

    private static double get( Vec3d v, int axis ) {
        return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
    }

    private static void set( Vec3d v, int axis, double value ) {
        if( axis == 0 ) {
            v.x = value;
        } else if( axis == 1 ) {
            v.y = value;
        } else {
            v.z = value;
        }
    }

    /**
     *  A solid box: a world cell (body null) or a piece of a static body.
     */
    protected class Blocker {
        final AaBBox box;
        final int type;
        final StaticBody<K, MBlockShape> body;
        final Part part;

        Blocker( AaBBox box, int type, StaticBody<K, MBlockShape> body, Part part ) {
            this.box = box;
            this.type = type;
            this.body = body;
            this.part = part;
        }
    }
}
