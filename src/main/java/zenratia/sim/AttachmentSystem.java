/*
 * Mirrors AttachedTo and ShapeInfo components as kinematic parts inside the parent rigid body's
 * shape, and publishes each attachment's local position to the zone manager and to its
 * BodyPosition component. Component changes are queued by a listener and applied in update(). A
 * body being loaded pulls in its existing attachments, and a body being unloaded releases them.
 * Entries bound to a CharacterRig attachment point are repositioned after every physics
 * integration and pushed every zone frame. Other entries are pushed once through toUpdate when
 * they change, and released ids are dropped from the zones at the end of the next zone update.
 */
package zenratia.sim;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.CharacterRig;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponentListener;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.ethereal.zone.ZoneManager;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ObjectStatusAdapter;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.net.ZoneNetworkListener;
import com.simsilica.ext.mphys.net.ZoneNetworkSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.KinematicInfo;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;
import com.simsilica.mphys.PhysicsListener;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.es.AttachedTo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps track of all AttachedTo components that will be added
 *  as kinematic parts to their rigid bodies.
 *
 */
public class AttachmentSystem extends AbstractGameSystem
{
    static Logger log = LoggerFactory.getLogger(AttachmentSystem.class);

    private EntityData ed;
    private MPhysSystem<MBlockShape> physics;
    private PhysicsSpace<EntityId, MBlockShape> space;
    private ShapeFactory<MBlockShape> shapeFactory;
    private EntityChangeObserver entityListener = new EntityChangeObserver();
    private BodyStatusObserver bodyListener = new BodyStatusObserver();
    private PhysicsObserver physicsObserver = new PhysicsObserver();
    /**
     * A concurrent queue, so the entity listener can add changes from a thread other than the one
     * running update(), which drains it in arrival order.
     */
    private ConcurrentLinkedQueue<EntityChange> changes
            = new ConcurrentLinkedQueue<EntityChange>();
    /**
     * One entry per attachment entity; the authority for whether an attachment is live.
     */
    private Map<EntityId, AttachmentEntry> activeAttachments
            = new HashMap<EntityId, AttachmentEntry>();
    /**
     * Parent body id to its entries; hash set values keep the same entry from being stored twice
     * under one parent.
     */
    private Multimap<EntityId, AttachmentEntry> childIndex
            = MultimapBuilder.hashKeys().hashSetValues().build();

    private ZoneManager zones;
    private ZoneNetworkObserver zoneObserver = new ZoneNetworkObserver();
    /**
     * Entries needing a single push to zones and BodyPosition at the next endUpdate(), which
     * clears the set.
     */
    private Set<AttachmentEntry> toUpdate = new HashSet<AttachmentEntry>();
    /**
     * Attachment ids to drop from the zones at the next endUpdate(); addAttachment() takes an id
     * back out so a re-added attachment is not removed.
     */
    private Set<EntityId> toRemove = new HashSet<EntityId>();
    /**
     * Entries that have a resolved attachment point; repositioned after each integration and
     * pushed every zone frame.
     */
    private List<AttachmentEntry> dynamicAttachments = new ArrayList<AttachmentEntry>();

    public AttachmentSystem()
    {
    }

    /**
     * Builds a fresh map from attachment name to entry for the parent's current children, empty
     * when it has none; if two children share a name, which one is kept depends on set iteration
     * order.
     */
    public Map<String, BodyAttachment> getAttachments( EntityId parent )
    {
        Map<String, BodyAttachment> result = new HashMap<String, BodyAttachment>();
        for( AttachmentEntry entry : childIndex.get(parent) )
        {
            result.put( entry.attachmentName, entry );
        }
        return result; 
    }

    /**
     * Every dependency is required; the entity listener is registered only in start(), so no
     * changes are queued before then.
     */
    protected void initialize()
    {
        this.ed = getSystem(EntityData.class, true);
        this.physics = getSystem(MPhysSystem.class, true);
        this.shapeFactory = getSystem(ShapeFactory.class, true);
        this.zones = getSystem(ZoneNetworkSystem.class, true).getZones();
        getSystem(ZoneNetworkSystem.class, true).addZoneNetworkListener(zoneObserver);
        this.space = physics.getPhysicsSpace();

        getSystem(MPhysSystem.class).getBinEntityManager().addObjectStatusListener(bodyListener);
        space.addPhysicsListener(physicsObserver);
    }

    protected void terminate()
    {
        getSystem(MPhysSystem.class).getBinEntityManager().removeObjectStatusListener(bodyListener);
        getSystem(ZoneNetworkSystem.class, true).removeZoneNetworkListener(zoneObserver);
        space.removePhysicsListener(physicsObserver);
    }

    public void start()
    {
        ((ObservableEntityData)ed).addEntityComponentListener(entityListener);
    }

    /**
     * Applying changes in queue order means an add followed by a remove of the same entity ends
     * removed; a null AttachedTo means the component was removed, while a null ShapeInfo is
     * ignored here.
     */
    public void update( SimTime time )
    {
        EntityChange change = null;
        while( (change = changes.poll()) != null )
        {
            if( change.getComponentType() == AttachedTo.class )
            {
                AttachedTo att = (AttachedTo)change.getComponent();
                if( att == null )
                {
                    removeAttachment( change.getEntityId() );
                }
                else
                {
                    updateAttachment( change.getEntityId(), att );
                }
            }
            else if( change.getComponentType() == ShapeInfo.class )
            {
                ShapeInfo info = (ShapeInfo)change.getComponent();
                if( info != null )
                {
                    updateShape( change.getEntityId(), info );
                }
            }
        }
    }

    public void stop()
    {
        ((ObservableEntityData)ed).removeEntityComponentListener(entityListener);
    }

    /**
     * Runs from the physics afterIntegrate callback, so attachment-point parts follow the rig
     * after each step.
     */
    protected void updateAttachmentPositions()
    {
        if( dynamicAttachments.isEmpty() )
            return;

        for( AttachmentEntry att : dynamicAttachments )
        {
            att.resetPosition();
        }
    }

    /**
     *  Called to add or update an attachment.
     */
    protected void updateAttachment( EntityId attachment, AttachedTo to )
    {
        // A new entry is created only when the parent body is in the bin index; otherwise the
        // change is dropped, and objectLoaded() adds the attachment once that body loads.
        AttachmentEntry entry = activeAttachments.get(attachment);
        if( entry == null )
        {
            // Then we may need to add it
            RigidBody<EntityId, MBlockShape> body
                    = space.getBinIndex().getRigidBody(to.getParent());
            if( body != null )
            {
                addAttachment( body, attachment, to );
            }
            else 
            {
                log.warn("updateAttachment() No body for ID:" + to.getParent());
            }
        }
        else
        {
            entry.update(to);
        }       
    }

    /**
     *  Called to update the shape of an existing attached part.
     */
    protected void updateShape( EntityId attachment, ShapeInfo shape )
    {
        AttachmentEntry entry = activeAttachments.get(attachment);
        if( entry != null )
        {
            entry.updateShape(shape);
        }
    }

    /**
     *  Called when a component has been removed from an entity (or the
     *  entity removed) and the corresponding part removed.
     */
    protected void removeAttachment( EntityId attachment )
    {
        // Unknown ids return null, so repeated removals are no-ops.
        AttachmentEntry entry = activeAttachments.remove(attachment);
        if( entry == null )
            return;
            
        childIndex.remove(entry.parent, entry);   

        log.info("Remove " + attachment + " from:" + entry.parent);            

        // Null out the entity position info and broadcast the changes
        entry.release();
    }

    /**
     * Reads the current AttachedTo from the entity data; used when a parent body loads and only
     * its children's ids are known.
     */
    protected void addAttachment( RigidBody<EntityId, MBlockShape> body, EntityId attachmentId )
    {
        AttachedTo to = ed.getComponent(attachmentId, AttachedTo.class);
        if( to == null )
        {
            log.warn("No AttachedTo component found in addAttachment()");
            return;
        }
        addAttachment(body, attachmentId, to);
    }

    /**
     *  Called to add a new attachment.
     */
    protected void addAttachment( RigidBody<EntityId, MBlockShape> body, EntityId attachmentId,
                                  AttachedTo to )
    {
        log.info( "addAttachment(" + attachmentId + ") to:" + body.id );
        AttachmentEntry entry = new AttachmentEntry(body, attachmentId, to);
        
        // Cancels a zone removal still pending from an earlier release of the same id; otherwise
        // endUpdate() would remove the freshly added attachment from the zones.
        toRemove.remove(attachmentId);
        
        activeAttachments.put( attachmentId, entry );
        childIndex.put(body.id, entry);        
        
        // Apply the attachment info
        entry.update(to);

        // See if it also has a shape
        ShapeInfo shape = ed.getComponent(attachmentId, ShapeInfo.class);
        // The shape is applied after update(to) so the new part is positioned from the AttachedTo
        // already stored on the entry.
        if( shape != null )            
            entry.updateShape(shape);
    } 
  
    /**
     *  Watches for entity component changes and adds them 
     *  to the pending queue.
     */
    private class EntityChangeObserver implements EntityComponentListener
    {
        /**
         * Only AttachedTo and ShapeInfo changes are queued; all other component types are dropped
         * here.
         */
        public void componentChange( EntityChange change )
        {
            Class type = change.getComponentType();
            if( type == AttachedTo.class || type == ShapeInfo.class )
                changes.add(change);
        }
    }

    /**
     *  Watches for bodies being loaded so that we can add any
     *  attachments.
     */
    private class BodyStatusObserver extends ObjectStatusAdapter<MBlockShape>
    {
        /**
         * Finds every entity whose AttachedTo parent field equals the loaded entity and attaches
         * each one to the new body.
         */
        public void objectLoaded( EntityId entity, RigidBody<EntityId, MBlockShape> body )
        {
            log.info("objectLoaded(" + entity + ")");

            // Then lets find out if it has any 'children'
            ComponentFilter<AttachedTo> filter = Filters.fieldEquals(AttachedTo.class,
                                                            "parent", entity);
            for( EntityId attachmentId
                    : ed.findEntities( filter, AttachedTo.class ) )
            {
                log.info(" found attachment:" + attachmentId);

                // Add the attachments
                addAttachment( body, attachmentId );
            }
        }

        /**
         * removeAll() returns the parent's entries while unindexing them; each is then removed
         * from activeAttachments and released, which queues its zone removal.
         */
        public void objectUnloaded( EntityId entity,
                                    RigidBody<EntityId, MBlockShape> body )
        {
            log.info("objectUnloaded(" + entity + ")");
            
            // If the parent body is going away, then all of the attachments
            // need to go away too.
            for( AttachmentEntry entry : childIndex.removeAll(entity) )
            {
                log.info(" removing:" + entry.attachment);                  
                activeAttachments.remove(entry.attachment);
                entry.release();
            }
        }
    }
    
    private class PhysicsObserver implements PhysicsListener<EntityId, MBlockShape>
    {
        public void afterIntegrate( long frameTime, double step )
        {
            updateAttachmentPositions();
        }
    }

    /**
     * Holds one attachment's state and its kinematic part inside the parent body's Group; also the
     * BodyAttachment view handed to callers.
     */
    private class AttachmentEntry implements BodyAttachment
    {
        EntityId parent;
        EntityId attachment;
        AttachedTo attachedTo;
        int attachmentId;
        /**
         * Resolved once in the constructor; update() does not refresh it.
         */
        String attachmentName;
        ShapeInfo shapeInfo;
        Part part;
        RigidBody<EntityId, MBlockShape> body;

        /**
         * The attachment's BodyPosition; created and set on the entity when absent, and fed a
         * frame on every push in endUpdate().
         */
        BodyPosition pos;
        /**
         * Set false by release(), so the final frame pushed for a removed attachment is invisible.
         */
        boolean visible = true;
        
        // If we have a name of an attachment point then 
        // we are 'dynamic' and will update each logic frame
        AttachmentPoint attachmentPoint;
        /**
         * Output of resetPosition(), in the parent shape's local space; reused and overwritten on
         * every call.
         */
        Vec3d offset = new Vec3d();
        Quatd rotation = new Quatd();

        public AttachmentEntry( RigidBody<EntityId, MBlockShape> body, EntityId attachment, AttachedTo to )
        {
            this.parent = body.id;
            this.body = body;
            this.attachment = attachment;
            this.attachedTo = to;
            this.attachmentId = to.getAttachmentId();
            this.attachmentName = to.getAttachmentName(ed);                       

            this.pos = ed.getComponent(attachment, BodyPosition.class);
            if( pos == null )
            {
                pos = new BodyPosition(3);
                ed.setComponent(attachment, pos);
            }
        }
        
        public EntityId getParent()
        {
            return parent;
        }
        
        public EntityId getAttachment()
        {
            return attachment;
        }
        
        public String getAttachmentName()
        {
            return attachmentName;
        }
        
        public RigidBody<EntityId, MBlockShape> getBody()
        {
            return body;
        }
        
        public Part getPart()
        {
            return part;
        }

        /**
         * Removes the part from the body, leaves the dynamic list, and queues both one last
         * invisible push and the zone removal; endUpdate() pushes before it removes.
         */
        public void release()
        {
            // Remove any part we had
            updateShape(null);
            if( attachmentPoint != null )
            {
                dynamicAttachments.remove(this);
                attachmentPoint = null;
            }
            toRemove.add(attachment);
            toUpdate.add(this);
            visible = false;
            
            log.info("Removing BodyPosition for:" + attachment);
            // The component is removed only when the BodyPosition reports a last parent id.
            if( pos.getLastParentId() != null )
                ed.removeComponent(attachment, BodyPosition.class);            
        }

        /**
         * With an attachment point, offset = T + R*o and rotation = R*r, where T and R come from
         * the point and o and r from AttachedTo; e.g. T=(0,1,0), R=identity and o=(0,0,0.5) give
         * offset (0,1,0.5). Without a point, o and r are used directly.
         */
        protected void resetPosition()
        {
            if( attachmentPoint != null )
            {
                attachmentPoint.update();

                offset.set(attachmentPoint.getTranslation());
                rotation.set(attachmentPoint.getRotation());

                // v must be taken before multLocal, so the AttachedTo offset is turned only by the
                // point's rotation and not by the AttachedTo rotation as well.
                Vec3d v = rotation.mult(attachedTo.getOffset());
                rotation.multLocal(attachedTo.getRotation());

                offset.addLocal(v);
            }
            else
            {
                offset.set(attachedTo.getOffset());
                rotation.set(attachedTo.getRotation());
            }

            if( part != null )
            {
                part.setLocalPosition(offset);
                part.setLocalOrientation(rotation);
                // Refreshes the part's kinematic info from the new local position and orientation.
                part.updateKinematicInfo();
            }
        }

        /**
         * The point is looked up only when there is a name and the body shape is a CharacterRig;
         * otherwise the previous point is kept. Comparing old and new keeps membership in
         * dynamicAttachments to one add per transition.
         */
        protected void resetAttachment()
        {
            AttachmentPoint old = attachmentPoint;

            if( attachmentName != null && body.shape instanceof CharacterRig )
            {
                CharacterRig crig = (CharacterRig)body.shape;
                attachmentPoint = crig.getAttachmentPoint(attachmentName);
                log.info("Found attachment point:" + attachmentPoint);
            }
            
            if( old != null && attachmentPoint == null )
            {
                dynamicAttachments.remove(this);
            }
            else if( old == null && attachmentPoint != null )
            {
                dynamicAttachments.add(this);
            }

            resetPosition();

            // Static entries are not pushed every frame, so each change needs one explicit push.
            if( attachmentPoint == null )
            {
                // schedule an update explicitly as long as we have no dynamic
                // attachment point.
                toUpdate.add(this);
            }
        }

        /**
         * A different parent is rejected with a warning, and the entry keeps its previous
         * AttachedTo.
         */
        public void update( AttachedTo to )
        {
            log.info("update attachment:" + to);
            if( !Objects.equals(parent, to.getParent()) )
            {
                log.warn("Changing parents not yet supported:" + to
                                            + "  from:" + parent);
                return;
            }

            // Switch the kinematics positions
            this.attachedTo = to;
            
            resetAttachment();
        }

        /**
         * Objects.equals covers null on both sides, so releasing an entry that never had a shape
         * returns at once with part still null.
         */
        public void updateShape( ShapeInfo shapeInfo )
        {
            if( Objects.equals(shapeInfo, this.shapeInfo) )
                return;

            log.info("update shape:" + shapeInfo);
            this.shapeInfo = shapeInfo;

            log.info("Cog before:" + body.shape.getMass().getCog());
                
            // If there is an existing part then remove it
            if( part != null
                    && body.shape.getPart() instanceof Group ) 
            {
                ((Group)body.shape.getPart()).removeChild(part);
                log.info("Cog after remove:" + body.shape.getMass().getCog());
            }

            // A null shape means removal: the old part is already out of the group and is dropped
            // here.
            if( shapeInfo == null )
            {
                part = null;
                return;
            }

            // Create a part for the indicated shape
            MBlockShape shape = shapeFactory
                            .createShape( shapeInfo.getShapeName(ed),
                                          shapeInfo.getScale(),
                                          new Mass(0.001) );
            part = shape.getPart();

            log.info("created part:" + part);

            // If the body is not parented by a group then we
            // need to fix that.
            if( !(body.shape.getPart() instanceof Group) )
            {
                log.info( "creating holder" );
                Group group = new Group("holder");
                group.addChild(body.shape.getPart());
                MBlockShape newShape = new MBlockShape(group);
                body.morph(newShape);
            }

            // Now add this part to the group
            ((Group)body.shape.getPart()).addChild(part);
            // Tags the part with the attachment entity id as its kinematic info.
            part.setKinematicInfo(new KinematicInfo(attachment));

            log.info(attachmentName + " kinematic part id:" + attachment + " parent:" + parent + " body:" + body.id);
            log.info("body:" + body);
            log.info("driver:" + body.getControlDriver());
            
            // We may need to update the character driver
            if( body.getControlDriver() instanceof CharacterDriver )
            {
                ((CharacterDriver)body.getControlDriver()).updateAttachment(attachmentName, this);
            }            

            // Positions the new part and updates its attachment-point binding now that a part
            // exists.
            if( attachedTo != null )
            {
                resetAttachment();
            }

            log.info("Cog after:" + body.shape.getMass().getCog());
        }
    }

    /**
     * beginUpdate() and endUpdate() bracket a zone frame; the frame time captured in beginUpdate()
     * stamps every BodyPosition frame written in endUpdate().
     */
    private class ZoneNetworkObserver implements ZoneNetworkListener
    {
        private long frameTime;

        public void beginUpdate( long frameTime )
        {
            this.frameTime = frameTime;
        }

        /**
         * The order matters: one-time pushes first, then the dynamic entries, then removals, so
         * released entries get their invisible frame before leaving the zones. An entry in both
         * toUpdate and dynamicAttachments is pushed twice in one frame.
         */
        public void endUpdate()
        {
            // Now that all of the parts have moved, go through the
            // to-update list and push their new location to the zone
            // indexer.
            for( AttachmentEntry entry : toUpdate ) {
                if( entry.body == null )
                    continue;

                // Sleepy objects aren't ticked... so we do the opposite of sleepy.
                boolean active = !entry.body.isSleepy();

                // Sends the parent and attachment ids with the local offset and rotation, using
                // the parent body's world bounds as the attachment's bounds.
                zones.updateEntity( entry.parent.getId(), entry.attachment.getId(),
                                    active,
                                    entry.offset, entry.rotation, entry.body.getWorldBounds()   );

                // Now do whatever we need to set the BodyPosition for this
                // object
                entry.pos.addFrame( frameTime, entry.parent, entry.offset, entry.rotation, entry.visible );                                     
            }
            toUpdate.clear();

            // Dynamic entries are pushed every frame whether or not their point moved.
            if( !dynamicAttachments.isEmpty() )
            {
                // Dynamic attachments are pushed every frame
                for( AttachmentEntry entry : dynamicAttachments ) {
                    if( entry.body == null )
                        continue;

                    // Sleepy objects aren't ticked... so we do the opposite of sleepy.
                    boolean active = !entry.body.isSleepy();

                    zones.updateEntity( entry.parent.getId(), entry.attachment.getId(),
                                        active,
                                        entry.offset, entry.rotation, entry.body.getWorldBounds()   );

                    // Set the body position too
                    entry.pos.addFrame( frameTime, entry.parent, entry.offset, entry.rotation, entry.visible );
                }
            }

            // Remove the released attachments from the zones
            for( EntityId id : toRemove )
            { 
                log.info("zones remove:" + id);
                zones.remove(id.getId());
            }
            // Cleared after the loop, so an id re-added by addAttachment() during this frame's
            // update would already have been taken out beforehand.
            toRemove.clear();
        }
    }
}
