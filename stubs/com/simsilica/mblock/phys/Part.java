// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.AaBBox;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  A piece of a shape, placed in its parent group (or, for the root part, in
 *  shape space) by its local position and orientation. A part with kinematic
 *  info is moved by its owner rather than by physics: it is left out of its
 *  body's solid bounds and its contacts are reported but not resolved.
 *  Subclasses give the part its geometry.
 */
public class Part {

    /**
     *  Counts changes to the make-up of any shape (parts added or removed,
     *  cells replaced) so that shapes know when to recompute their mass.
     */
    static final AtomicLong structureVersion = new AtomicLong();

    private final String name;
    private final double mass;
    private final Vec3d localPosition = new Vec3d();
    private final Quatd localOrientation = new Quatd();
    private volatile Group parent;
    private volatile KinematicInfo kinematicInfo;

    protected Part( String name, double mass ) {
        this.name = name;
        this.mass = mass;
    }

    public String getName() {
        return name;
    }

    public Vec3d getLocalPosition() {
        return localPosition;
    }

    /**
     *  Copies the position.
     */
    public void setLocalPosition( Vec3d pos ) {
        localPosition.set(pos);
    }

    /**
     *  Copies the orientation.
     */
    public void setLocalOrientation( Quatd rot ) {
        localOrientation.set(rot);
    }

    public KinematicInfo getKinematicInfo() {
        return kinematicInfo;
    }

    public void setKinematicInfo( KinematicInfo kinematicInfo ) {
        this.kinematicInfo = kinematicInfo;
        if( kinematicInfo != null ) {
            updateKinematicInfo();
        }
    }

    /**
     *  Records the part's current shape-space pose in its kinematic info,
     *  which keeps the previous one as its 'last' pose.
     */
    public void updateKinematicInfo() {
        KinematicInfo info = kinematicInfo;
        if( info == null ) {
            return;
        }
        Vec3d pos = new Vec3d();
        Quatd rot = new Quatd();
        getShapeTransform(pos, rot);
        info.update(pos, rot);
    }

    /**
     *  The mass of this part alone (not of its children).
     */
    double getOwnMass() {
        return mass;
    }

    Group getParent() {
        return parent;
    }

    void setParent( Group parent ) {
        this.parent = parent;
    }

    /**
     *  True when this part or one of its groups is kinematic.
     */
    boolean isKinematic() {
        for( Part p = this; p != null; p = p.parent ) {
            if( p.kinematicInfo != null ) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Sets pos and rot to the part's pose in shape space.
     */
    void getShapeTransform( Vec3d pos, Quatd rot ) {
        Group p = parent;
        if( p == null ) {
            pos.set(localPosition);
            rot.set(localOrientation);
            return;
        }
        p.getShapeTransform(pos, rot);
        pos.addLocal(rot.mult(localPosition));
        rot.set(rot.mult(localOrientation));
    }

    /**
     *  Adds to the leaf list this part (when it has geometry or mass) placed
     *  by the given parent pose.
     */
    void collectLeaves( Vec3d parentPos, Quatd parentRot, boolean kinematic, List<Leaf> leaves ) {
        Vec3d pos = parentPos.add(parentRot.mult(localPosition));
        Quatd rot = parentRot.mult(localOrientation);
        addLeaves(pos, rot, kinematic || kinematicInfo != null, leaves);
    }

    /**
     *  Adds the leaves of this part, which is at the given shape-space pose.
     */
    void addLeaves( Vec3d pos, Quatd rot, boolean kinematic, List<Leaf> leaves ) {
        if( getLocalBounds() != null || mass > 0 ) {
            leaves.add(new Leaf(this, pos, rot, kinematic));
        }
    }

    /**
     *  The box around the part's geometry in its own space, or null when it
     *  has none.
     */
    protected AaBBox getLocalBounds() {
        return null;
    }

    /**
     *  The radius around the center of the local bounds that holds the part.
     */
    protected double getLocalRadius() {
        AaBBox b = getLocalBounds();
        return b == null ? 0 : b.getRadius();
    }

    /**
     *  The block type the part is made of, 0 when it has none.
     */
    protected int getType() {
        return 0;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name)
                .add("mass", mass)
                .add("localPosition", localPosition)
                .add("localOrientation", localOrientation)
                .add("kinematic", kinematicInfo != null)
                .toString();
    }

    /**
     *  A part with its pose in shape space.
     */
    static class Leaf {
        final Part part;
        final Vec3d position;
        final Quatd orientation;
        final boolean kinematic;

        Leaf( Part part, Vec3d position, Quatd orientation, boolean kinematic ) {
            this.part = part;
            this.position = position;
            this.orientation = orientation;
            this.kinematic = kinematic;
        }
    }
}
