// Stand-in for the character rig library: written from this project's calls.
package com.simsilica.crig;

/**
 *  A posable character with named attachment points.
 */
public interface CharacterRig {

    /**
     *  The named attachment point, or null if the rig has none of that name.
     */
    public AttachmentPoint getAttachmentPoint( String name );
}
