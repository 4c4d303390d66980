// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  A part made of other parts placed relative to it.
 */
public class Group extends Part {

    private final List<Part> children = new CopyOnWriteArrayList<>();

    public Group( String name ) {
        super(name, 0);
    }

    public void addChild( Part part ) {
        part.setParent(this);
        children.add(part);
        structureVersion.incrementAndGet();
    }

    public void removeChild( Part part ) {
        if( children.remove(part) ) {
            part.setParent(null);
            structureVersion.incrementAndGet();
        }
    }

    @Override
    void addLeaves( Vec3d pos, Quatd rot, boolean kinematic, List<Leaf> leaves ) {
        for( Part child : children ) {
            child.collectLeaves(pos, rot, kinematic, leaves);
        }
    }
}
