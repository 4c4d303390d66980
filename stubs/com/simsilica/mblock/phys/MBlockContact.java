// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mphys.Contact;

/**
 *  A contact between block shapes: the parts that touch (null when not
 *  known) and the block types that touch (0 for none), for each side.
 */
public class MBlockContact<K> extends Contact<K, MBlockShape> {

    public Part part1;
    public Part part2;
    public int type1;
    public int type2;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("body1", body1 == null ? null : body1.id)
                .add("body2", body2 == null ? null : body2.id)
                .add("part1", part1 == null ? null : part1.getName())
                .add("part2", part2 == null ? null : part2.getName())
                .add("type1", type1)
                .add("type2", type2)
                .add("contactPoint", contactPoint)
                .add("contactNormal", contactNormal)
                .add("penetration", penetration)
                .add("friction", friction)
                .add("disabled", isDisabled())
                .toString();
    }
}
