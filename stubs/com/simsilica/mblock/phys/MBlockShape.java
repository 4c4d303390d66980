// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mphys.AaBBox;
import com.simsilica.mphys.AbstractShape;
import com.simsilica.mphys.RigidBody;

import java.util.ArrayList;
import java.util.List;

/**
 *  A shape made of a tree of parts. Its center of mass is the mass-weighted
 *  center of its parts (the center of their bounds when nothing has mass);
 *  it is recomputed when parts are added or removed or cells replaced.
 */
public class MBlockShape extends AbstractShape {

    private final Part part;
    private MassProperties mass;
    private long massVersion = -1;

    public MBlockShape( Part part ) {
        this.part = part;
    }

    /**
     *  A shape of one cell array part.
     */
    public static MBlockShape createShape( String name, CellArray cells, double scale, double mass ) {
        return new MBlockShape(CellArrayPart.createShape(name, cells, scale, mass));
    }

    /**
     *  A massless sphere around the part's origin, for queries.
     */
    public static MBlockShape createGhost( double radius ) {
        return new MBlockShape(new SpherePart("ghost", radius));
    }

    public Part getPart() {
        return part;
    }

    public synchronized MassProperties getMass() {
        long version = Part.structureVersion.get();
        if( mass == null || version != massVersion ) {
            mass = calculateMass();
            massVersion = version;
        }
        return mass;
    }

    @Override
    public Vec3d shapeToBody( Vec3d v, Vec3d store ) {
        if( store == null ) {
            store = new Vec3d();
        }
        return store.set(v).subtractLocal(getMass().getCog());
    }

    @Override
    public Vec3d bodyToShape( Vec3d v, Vec3d store ) {
        if( store == null ) {
            store = new Vec3d();
        }
        return store.set(v).addLocal(getMass().getCog());
    }

    /**
     *  Where the shape's origin is in the world for the body.
     */
    public Vec3d getWorldShapeOrigin( RigidBody<?, ?> body ) {
        return body.localToWorld(shapeToBody(new Vec3d(), null), null);
    }

    /**
     *  The radius around the center of mass that holds all of the parts.
     */
    public double getBoundsRadius() {
        Vec3d cog = getMass().getCog();
        double result = 0;
        for( Part.Leaf leaf : getLeaves() ) {
            AaBBox b = leaf.part.getLocalBounds();
            if( b == null ) {
                continue;
            }
            Vec3d center = leaf.orientation.mult(b.getCenter()).addLocal(leaf.position);
            result = Math.max(result, center.subtract(cog).length() + leaf.part.getLocalRadius());
        }
        return result;
    }

    @Override
    public AaBBox getBodyBounds() {
        AaBBox result = null;
        Vec3d offset = getMass().getCog().mult(-1);
        for( Part.Leaf leaf : getLeaves() ) {
            if( leaf.kinematic ) {
                continue;
            }
            AaBBox b = leaf.part.getLocalBounds();
            if( b == null ) {
                continue;
            }
            b.transform(leaf.orientation, leaf.position.add(offset), b);
            result = result == null ? b : result.merge(b);
        }
        return result;
    }

    /**
     *  The parts with geometry or mass, with their shape-space poses.
     */
    List<Part.Leaf> getLeaves() {
        List<Part.Leaf> leaves = new ArrayList<>();
        part.collectLeaves(new Vec3d(), new Quatd(), false, leaves);
        return leaves;
    }

    private MassProperties calculateMass() {
        double total = 0;
        Vec3d weighted = new Vec3d();
        AaBBox all = null;
        for( Part.Leaf leaf : getLeaves() ) {
            AaBBox b = leaf.part.getLocalBounds();
            Vec3d center = b == null ? new Vec3d() : b.getCenter();
            leaf.orientation.mult(center, center).addLocal(leaf.position);
            double m = leaf.part.getOwnMass();
            total += m;
            weighted.addLocal(center.mult(m));
            if( b != null ) {
                b.transform(leaf.orientation, leaf.position, b);
                all = all == null ? b : all.merge(b);
            }
        }
        Vec3d cog;
        if( total > 0 ) {
            cog = weighted.multLocal(1.0 / total);
        } else if( all != null ) {
            cog = all.getCenter();
        } else {
            cog = new Vec3d();
        }
        return new MassProperties(total, cog);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("part", part)
                .toString();
    }
}
