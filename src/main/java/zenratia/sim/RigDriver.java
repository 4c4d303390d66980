package zenratia.sim;

import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.phys.Part;

/**
 *  Implemented by drivers that can be handed attachment parts.
 *
 */
public interface RigDriver {

    /**
     * Gives the driver a part built for an attachment, with its shape data, under the part's id.
     */
    public void setAttachmentPart(String partId, ShapeInfo attachmentData, Part part);
}
