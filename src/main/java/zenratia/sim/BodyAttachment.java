/*
 * Read-only view of one attachment: parent and attachment ids, resolved name, parent rigid body
 * and kinematic part.
 */
package zenratia.sim;

import com.simsilica.es.EntityId;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;
import com.simsilica.mphys.RigidBody;

public interface BodyAttachment
{
    public EntityId getParent();
    public EntityId getAttachment();

    public String getAttachmentName();

    public RigidBody<EntityId, MBlockShape> getBody();
    public Part getPart();
}
