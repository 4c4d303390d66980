package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.KinematicInfo;
import com.simsilica.mblock.phys.MBlockContact;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.ContactListener;
import com.simsilica.mphys.FilteredContactListener;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Watches all contact points, records kinematic chops and
 *  disables contacts with ignored block types.
 *
 */
public class ContactSystem extends AbstractGameSystem
{
    static Logger log = LoggerFactory.getLogger(ContactSystem.class);
    
    private EntityData ed;
    private MPhysSystem<MBlockShape> physics;
    private PhysicsSpace<EntityId, MBlockShape> space;

    private ContactObserver observer = new ContactObserver();    
    private FilteredContactListener<EntityId, MBlockShape> filter;   
    private SimTime simTime;
    
    private DestructibleObjectSystem destructibleSystem;

    private boolean[] ignore;

    public ContactSystem()
    {
    }
    
    protected void initialize()
    {
        this.ed = getSystem(EntityData.class, true);
        this.physics = getSystem(MPhysSystem.class, true);
        this.space = physics.getPhysicsSpace();
        this.destructibleSystem = getSystem(DestructibleObjectSystem.class, true);

        // Wraps any existing dispatcher so earlier listeners still receive contacts; terminate()
        // puts back the delegate.
        if( space.getContactDispatcher() != null )
        {
            this.filter = new FilteredContactListener<EntityId, MBlockShape>( observer,
                                                                space.getContactDispatcher() );
            space.setContactDispatcher(filter);
        }
        else
        {
            space.setContactDispatcher(observer);
        }
    }
    
    public void start()
    {
        // Build the list of block types that require us
        // to ignore contacts
        BlockType[] types = BlockTypeIndex.getTypes();
        // Indexed by block type id; contacts with these types are disabled. Null slots stay false.
        this.ignore = new boolean[types.length];
        for( int i = 0; i < types.length; i++ )
        {   
            BlockType type = types[i];
            if( type == null )
                continue;
         
            BlockName name = type.getName();
            String base = name.getBase();
            if( "magic-white".equals(base) )
                ignore[i] = true;
            else if( "magic-red".equals(base) )
                ignore[i] = true;
            else if( "magic-green".equals(base) )
                ignore[i] = true;
            else if( "magic-blue".equals(base) )
                ignore[i] = true;
            else if( "fire".equals(base) )
                ignore[i] = true;
            else if( "flora".equals(base) )
                ignore[i] = true;
        }
    }
    
    public void update( SimTime time )
    {
        this.simTime = time;
    }
    
    protected void terminate()
    {
        if( filter != null )
            space.setContactDispatcher(filter.getDelegate());
        else
            space.setContactDispatcher(null);
    }

    /**
     * Moves a point into a child frame: subtract the child's location, then apply the inverse
     * rotation.
     */
    private static Vec3d parentToChild( Vec3d loc, Vec3d childLoc, Quatd childOrient )
    {
        Vec3d relative = loc.subtract(childLoc);
        childOrient.inverse().mult(relative, relative);
        return relative;
    }

    /**
     * The inverse of parentToChild: rotate, then add the child's location.
     */
    private static Vec3d childToParent( Vec3d loc, Vec3d childLoc, Quatd childOrient )
    { 
        Vec3d result = childOrient.mult(loc);
        result.addLocal(childLoc);
        return result;
    }

    /**
     *  Calculates the velocity of the contact point as it relates to the
     *  kinematic object.  Calling this stuff 'velocity' is a bit wrong...
     *  really it is a 'kinematic distance'.
     */
    protected void calculateKinematics( MBlockContact<EntityId> mc )
    {
        KinematicInfo k1 = mc.part1 != null ? mc.part1.getKinematicInfo() : null;
        KinematicInfo k2 = mc.part2 != null ? mc.part2.getKinematicInfo() : null;

        // A kinematic part of the second body chops the first one instead
        boolean second = k1 == null && k2 != null;
        if( second ) {
            k1 = k2;
        }
        if( k1 != null ) {

            // A kinematic scale of zero skips the chop calculation.
            if( k1.getScale() == 0.0 ) {
                return;
            }
                
            // For the contact point, get the local location
            AbstractBody<EntityId, MBlockShape> body = second ? mc.body2 : mc.body1;
            Vec3d bodyCp = body.worldToLocal( mc.contactPoint, null ); 
            Vec3d shapeCp = body.shape.bodyToShape(bodyCp, null);

            // Get the previous shape cp relative to the last parent shape position
            // and orientation.
            Vec3d kNowRelative = parentToChild(shapeCp, k1.getCurrentLocation(), k1.getCurrentOrientation());
            Vec3d kPrevShape = childToParent(kNowRelative, k1.getLastLocation(), k1.getLastOrientation());
            Vec3d prevBodyCp = body.shape.shapeToBody(kPrevShape, null);
            Vec3d prevCp = body.localToWorld(prevBodyCp, null);

            // Points from the current contact to the previous one. For example, a part that moved
            // +0.2 on x gives kVel of (-0.2,0,0).
            Vec3d kVel = prevCp.subtract(mc.contactPoint);
            
            // Contacts with no second body, such as with world blocks, are recorded with a null
            // target.
            AbstractBody<EntityId, MBlockShape> other = second ? mc.body1 : mc.body2;
            EntityId target = other != null ? other.id : null;
            // The normal is passed pointing from the target toward the chopping body
            Vec3d normal = second ? mc.contactNormal.mult(-1) : mc.contactNormal;

            // Record the chop
            destructibleSystem.chop(body.id, target, mc.contactPoint, normal, kVel);            
        }  
    }
    
    private class ContactObserver implements ContactListener<EntityId, MBlockShape>
    {
        public void newContact( Contact<EntityId, MBlockShape> contact )
        {
            if( log.isTraceEnabled() )
                log.trace("newContact(" + contact + ")");

            MBlockContact<EntityId> mc = (MBlockContact<EntityId>)contact;
            
            // Check k positions, etc.
            calculateKinematics(mc);
            
            // If the first body in the contact is a light object
            // then it skips the block type filtering below.
            if( mc.body1 != null && mc.body1.getInverseMass() > 1.0 ) {
                return;
            }

            // Type 0 is never checked, and the type is assumed to be below the table length built
            // in start().
            if( mc.type1 > 0 && ignore[ mc.type1 ] )
            {
                // Completely disable these contact points
                mc.disable();
                return;
            }
            if( mc.type2 > 0 && ignore[ mc.type2 ] )
            {
                // Completely disable these contact points
                mc.disable();
                return;
            }
        }
    }

}
