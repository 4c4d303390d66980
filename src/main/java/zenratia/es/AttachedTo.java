package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Attaches this entity to a parent entity's body.  The attachment id is the
 *  string id of a named attachment point on the parent's rig (like "hand.right"),
 *  or -1 to attach to the body itself.  The offset and rotation are relative to
 *  the attachment point or to the body.
 */
public class AttachedTo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(AttachedTo.class);

    // Field name used by filters
    private EntityId parent;
    /**
     * -1 means the body itself; any other value is a string id in the EntityData string table,
     * meaningful only with that same EntityData.
     */
    private int attachmentId;
    private Vec3d offset;
    private Quatd rotation;

    private AttachedTo() {
    }

    public AttachedTo( EntityId parent, int attachmentId, Vec3d offset, Quatd rotation ) {
        this.parent = parent;
        this.attachmentId = attachmentId;
        this.offset = offset;
        this.rotation = rotation;
    }

    /**
     *  Creates an attachment to the named attachment point, registering the name
     *  as a string if it is new.  A null name attaches to the body itself.
     */
    public static AttachedTo create( EntityId parent, String attachmentName,
                                     Vec3d offset, Quatd rotation, EntityData ed ) {
        // Stays -1 when no name is given.
        int id = -1;
        if( attachmentName != null ) {
            // Looks up without adding first and adds only when the lookup gives a negative id, so
            // an existing name keeps its id.
            id = ed.getStrings().getStringId(attachmentName, false);
            if( id < 0 ) {
                id = ed.getStrings().getStringId(attachmentName, true);
            }
        }
        return new AttachedTo(parent, id, offset, rotation);
    }

    public EntityId getParent() {
        return parent;
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public String getAttachmentName( EntityData ed ) {
        // The body attachment has no name.
        if( attachmentId == -1 ) return null;
        return ed.getStrings().getString(attachmentId);
    }

    public Vec3d getOffset() {
        return offset;
    }

    public Quatd getRotation() {
        return rotation;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        AttachedTo other = (AttachedTo)o;
        // All four fields take part, and hashCode() uses the same four, so equal attachments hash
        // alike.
        return other.attachmentId == attachmentId
            && Objects.equals(other.parent, parent)
            && Objects.equals(other.offset, offset)
            && Objects.equals(other.rotation, rotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parent, attachmentId, offset, rotation);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("parent", parent)
                .add("attachmentId", attachmentId)
                .add("offset", offset)
                .add("rotation", rotation)
                .toString();
    }
}
