/*
 * Couples a brain to one physics body as its control driver: the physics side reports contacts
 * through newContact, and update turns those contacts, the perception volumes and the brain's
 * current steering into movement and animation. Contacts that arrive between updates build up
 * ground velocity, the ground and blocked flags and the nearest obstacle ahead. update averages
 * that data first and clears it last, so it describes one frame. Steering from the current
 * SteeringPrimitive is bent by near-contact avoidance or, failing that, by a ghost-sphere probe,
 * then handed to RigidBodyMover and RigAnimator. initialize must run before update.
 */
package zenratia.sim.ai;

import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.ContactListener;
import com.simsilica.mphys.Frustum;
import com.simsilica.mphys.QueryFilter;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mphys.SphereVolume;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.es.AgentType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Implements the Agent interface, connecting the AI Brain analysis
 *  to the actual physics bodies.
 */
public class AgentDriver extends AbstractControlDriver<EntityId, MBlockShape> 
        implements Agent{
 
    static Logger log = LoggerFactory.getLogger( AgentDriver.class );

    private MPhysSystem<MBlockShape> physics;
    private EntityData ed;
    private EntityId agent;
    private AgentType type;
    private AgentChatProvider chatProvider;
    
    // Constraint for checking up-ness of contact normals to
    // determine a ground contact.
    private double upThreshold = 0.7;
    /**
     * When false, update returns at once, so neither the brain, steering, perception nor the
     * spawn-position save runs.
     */
    private boolean enabled = true; 
    /**
     * Mirrored into mover and rigAnimator by setFlying, and passed to their constructors when
     * initialize or updateType creates them.
     */
    private boolean flying = false;
    
    // Tracking for physics details on each physics frame
    private int groundContactCount = 0;
    /**
     * Between updates this is a running sum of the velocities of bodies accepted as ground;
     * calculateCollisionData turns it into their average and invalidateCollisionData zeroes it.
     */
    private Vec3d groundVelocity = new Vec3d();  // ground motion we are standing on
    /**
     * Id of the last body accepted as ground since the previous update; cleared at the end of each
     * update.
     */
    private EntityId groundEntity;
    /**
     * True once any contact since the last update had a normal at least upThreshold upward.
     */
    private boolean onGround = false;
    /**
     * Starts true, but invalidateCollisionData sets it false at the end of every update, so after
     * the first frame it only reflects steep contacts facing the agent.
     */
    private boolean blocked = true;
    /**
     * Body position at the end of the previous update, so update can measure velocity from real
     * displacement rather than from the solver's velocity.
     */
    private Vec3d lastPosition = new Vec3d();
    private Vec3d actualVelocity = new Vec3d();
    /**
     * Scratch buffer reused by killVerticalRotation each frame instead of allocating new arrays.
     */
    private double[] angles = new double[3];    

    // By default, some stuff for basic steering contact avoidance
    private ContactAvoidance nearContactSteering; 
 
    // The current brain    
    private Brain brain;
    
    /**
     * Only created by updateType for a recognized agent type; while it is null, update skips
     * probing and getProbeOffset and getProbeRadius cannot be used.
     */
    private Probe probe;       
    
    // The current steering    
    private SteeringPrimitive steer;
    
    // Responsible for accessing the standard agent body movement
    // properties.  Different musculature (or lack thereof) will result
    // in different movement characteristics.
    private RigidBodyMover mover;
    
    /**
     * Holds the primary steering output, which is the input finally applied; the probe input below
     * only feeds values to merge into it. Both are cleared at the start of each steering pass.
     */
    private AgentMovementInput movementInput = new AgentMovementInput();
    private AgentMovementInput probeMovementInput = new AgentMovementInput();
    private RigAnimator rigAnimator;
    
    /**
     * Ghost spheres built by setNearPerception and setFarPerception and used only as query shapes;
     * their offsets are body-local.
     */
    private MBlockShape nearPerception;
    private MBlockShape farPerception;
    /**
     * One-shot teleport target, set from the brain in initialize and consumed by the next update.
     */
    private Vec3d warpTo;                 

    /**
     * Reshaped per type in updateType and repositioned every update from the eye attachment or a
     * fallback point.
     */
    private Frustum sightVolume;
    private PerceptionSet sightPerception;
    private AttachmentPoint eyeAttachment;
    
    /**
     * Its radius is set per type in updateType and its centre is moved every update.
     */
    private SphereVolume spaceVolume;
    private PerceptionSet personalSpace;
    private AttachmentPoint cogAttachment;
    
    /**
     * When true, update logs its steering decisions and body wake-ups at info level.
     */
    public boolean debugAgent = false;
    
    /**
     * Builds the brain and both perception sets at once, but the physics body is not attached yet,
     * so anything using getBody only works after initialize. Both perception sets are told to skip
     * the agent's own id.
     */
    public AgentDriver( MPhysSystem<MBlockShape> physics, AgentChatProvider chatProvider, EntityId agent ) {
        this.physics = physics;
        this.ed = physics.getEntityData();
        this.agent = agent;
        this.chatProvider = chatProvider;
                
        this.brain = new Brain( ed, this );
        
        // Defaults: far distance 16 with 60 and 20 degree angles. updateType overrides them for
        // recognized types, so other types keep these values.
        double yRads = Math.toRadians(20);
        double xRads = Math.toRadians(60);
        this.sightVolume = new Frustum( 16, xRads, yRads );
        this.sightPerception = new PerceptionSet(sightVolume, physics.getPhysicsSpace());
        this.sightPerception.setSkip(agent);
        
        this.spaceVolume = new SphereVolume( new Vec3d(), 2 );
        this.personalSpace = new PerceptionSet(spaceVolume, physics.getPhysicsSpace());
        this.personalSpace.setSkip(agent);
    }
    
    /**
     * Public access to the inherited body; it is null until initialize has run.
     */
    public RigidBody<EntityId, MBlockShape> getAgentBody() {
        return super.getBody();
    }

    public Frustum getSightVolume() {
        return sightVolume;
    }
   
    public SphereVolume getPersonalSpaceVolume() {
        return spaceVolume;
    }    

    public PerceptionSet getSightPerceptionSet() {
        return sightPerception;
    }

    public PerceptionSet getPersonalSpaceSet() {
        return personalSpace;
    }

    public Brain getBrain() {
        return brain;
    }

    @Override
    public EntityId getEntityId() {
        return agent;
    }
    
    public AgentChatProvider getChatProvider() {
        return chatProvider;
    }

    public void setEnabled( boolean b ) {
        this.enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isOnGround() {
        return onGround;
    }
    
    public void setFlying( boolean flying ) {
        if( this.flying == flying ) {
            return;
        }
        this.flying = flying;
        if( this.mover != null ) {
            this.mover.setFlying(flying);
        }
        if( rigAnimator != null ) {
            rigAnimator.setFlying(flying);
        }
    }
    
    public boolean isFlying() {
        return this.flying;        
    }
 
    @Override
    public Vec3d getLocation() {
        return getBody().position;
    }
    
    @Override
    public Quatd getOrientation() {
        return getBody().orientation;
    }
    
    @Override
    public Vec3d getLinearVelocity() {
        // Relative to the ground being stood on. Inside update, groundVelocity holds this frame's
        // average; between updates it holds the partial sum of the contacts seen so far.
        return getBody().getLinearVelocity().subtract(groundVelocity);
    }
    
    public Vec3d getProbeOffset() {
        return probe.offset;
    }
    
    public double getProbeRadius() {
        return probe.radius;
    }

    /**
     * Each call replaces the ghost; the offset becomes the shape part's local position, so queries
     * place it relative to the body origin and rotate it with the body.
     */
    public void setNearPerception( Vec3d offset, double radius ) {
        this.nearPerception = MBlockShape.createGhost(radius);
        nearPerception.getPart().setLocalPosition(offset);
    }

    public void setFarPerception( Vec3d offset, double radius ) {
        this.farPerception = MBlockShape.createGhost(radius);
        farPerception.getPart().setLocalPosition(offset);
    }

    @SuppressWarnings("unchecked")
    public List<RigidBody<EntityId, MBlockShape>> queryNearBodies() {
        RigidBody<EntityId, MBlockShape> body = getBody();
        QueryFilter<EntityId, MBlockShape> filter = new QueryFilter(12);
        ContactResults contacts = new ContactResults();
        physics.getPhysicsSpace().queryContacts( body.position, body.orientation, 
                                                 nearPerception, filter, contacts );
        List<RigidBody<EntityId, MBlockShape>> bodies = new ArrayList<RigidBody<EntityId, MBlockShape>>();
        for( Contact<EntityId, MBlockShape> c : contacts ) {
            // body1 is preferred: once it qualifies, continue skips body2, so a contact between
            // two other bodies yields only body1.
            if( c.body1 != body && c.body1 != null )
                if( c.body1.id != null) {
                    if( c.body1 instanceof RigidBody<?, ?> ) {
                        bodies.add(c.body1);
                        continue;
                    }
                }                                               
            if( c.body2 != body && c.body2 != null )
                if( c.body2.id != null ) {
                    if( c.body2 instanceof RigidBody<?, ?> ) {
                        bodies.add((RigidBody<EntityId, MBlockShape>)c.body2);
                    }                     
                }  
        }  
        return bodies;
    }

    @SuppressWarnings("unchecked")
    public List<RigidBody<EntityId, MBlockShape>> queryFarBodies() {
        RigidBody<EntityId, MBlockShape> body = getBody();
        QueryFilter<EntityId, MBlockShape> filter = new QueryFilter(12);
        ContactResults contacts = new ContactResults();
        physics.getPhysicsSpace().queryContacts( body.position, body.orientation, 
                                                 farPerception, filter, contacts );
        List<RigidBody<EntityId, MBlockShape>> bodies = new ArrayList<RigidBody<EntityId, MBlockShape>>();
        for( Contact<EntityId, MBlockShape> c : contacts ) {
            if( c.body1 != body && c.body1 != null )
                if( c.body1.id != null) {
                    if( c.body1 instanceof RigidBody<?, ?> ) {
                        bodies.add(c.body1);
                        continue;
                    }
                }                                               
            if( c.body2 != body && c.body2 != null )
                if( c.body2.id != null ) {
                    if( c.body2 instanceof RigidBody<?, ?> ) {
                        bodies.add((RigidBody<EntityId, MBlockShape>)c.body2);
                    }                     
                }  
        }  
        return bodies;
    }

    /**
     * Sphere test against the far ghost. Example: body at (10,0,0) with identity orientation,
     * offset (0,0,5) and bounds radius 8 give centre (10,0,5); loc (10,0,12) has distanceSq 49,
     * which is at most 64, so it returns true.
     */
    public boolean isInFarRange( Vec3d loc ) {
        RigidBody<EntityId, MBlockShape> body = getBody();
        Vec3d center = body.position.add( body.orientation.mult(farPerception.getPart().getLocalPosition()) );
        double radius = farPerception.getBoundsRadius();
        double radiusSq = radius * radius;
        return loc.distanceSq(center) <= radiusSq;
    }

    @Override
    public void initialize( RigidBody<EntityId, MBlockShape> body ) {
        super.initialize(body);
        if( body == null ) {
            log.info("" + "initialize(null)");
        } else {
            log.info("initialize(" + body.id + ")");
        }
        body.setLinearDamping(0.999);
        if( body.shape instanceof RigShape ) {
            RigShape rig = (RigShape)body.shape;
            rigAnimator = new RigAnimator( rig, 0.7, 0.7, flying );
                                   
            if( log.isTraceEnabled() ) { log.trace("rig shape:" + rig); }
            
            // The rig counts as human when it has a "Jog" action; updateType may override this per
            // type.
            rigAnimator.human = rig.hasAction("Jog");
            if( log.isTraceEnabled() ) { log.trace("init: set human to:" + rigAnimator.human); }            
            
            eyeAttachment = rig.getAttachmentPoint("eye");
            if( eyeAttachment == null && log.isTraceEnabled() ) { 
                log.trace("shape has no eye:" + ed.getComponent(agent, ShapeInfo.class).toString(ed));
            }
            
            cogAttachment = rig.getAttachmentPoint("com");
            // A missing centre-of-mass point is only warned about; update then places personal
            // space 0.8 above the body position.
            if( cogAttachment == null ) {
                log.warn("shape has no com:" + ed.getComponent(agent, ShapeInfo.class).toString(ed));
            }

        }
        // Seeded so the first measured velocity is not taken from the origin.
        lastPosition.set(body.position);
        // Zero steering until something calls setSteering.
        steer = SteeringPrimitives.constant( 0, 0, 0 );
        // Created before updateType runs below, because the Butterfly branch calls
        // mover.setDefaultGravity.
        mover = new RigidBodyMover( body, flying );
        nearContactSteering = new ContactAvoidance();
        // The next update teleports here and skips the rest of that frame.
        warpTo = brain.getInitialPosition();
        // A type given to changeAgentType before the body existed was only stored; it is applied
        // here.
        if( type != null ) {
            updateType(type);
        }
    }
 
    public void setSteering( SteeringPrimitive steer ) {
        this.steer = steer;
    }
 
    public void setDefaultAction( String action ) {
        if( rigAnimator == null ) {
            log.warn( "No rigAnimator found, not setting default action" );
            return;
        }
        rigAnimator.setDefaultAction(action);
    }
   
    public String getDefaultAction() {
        return rigAnimator == null ? null : rigAnimator.getDefaultAction();
    }
    
    public AgentType getAgentType() {
        return type;
    } 
    
    /**
     * Equal types are ignored. Without a body the type is only stored, and initialize applies it
     * later.
     */
    public void changeAgentType( AgentType type ) {
        if( log.isTraceEnabled() ) { log.trace("changeAgentType(" + type + ")"); } 
        if( Objects.equals( this.type, type ) ) {
            return;
        }
        this.type = type;
        if( getBody() != null ) {
            updateType(type);   
        }
    }
    
    /**
     * Tunes animation layers, animator, probe, sight frustum and personal-space radius by the
     * type's name. Names that match no branch leave all of these unchanged, although the animation
     * entity is still looked up or created, and the brain is still told the type.
     */
    protected void updateType( AgentType type ) { 
        
        // Reuses the AnimationConfig entity that already targets this agent, so changing type
        // updates it instead of adding duplicates; a new entity is created only when none is
        // found.
        ComponentFilter<AnimationConfig> filter = Filters.fieldEquals( AnimationConfig.class, "target", agent );
        EntityId anim = ed.findEntity( filter, AnimationConfig.class );
        if( anim == null ) {
            log.info( "Creating new anim entity..." );
            anim = ed.createEntity();
        }
        
        String typeString = type.getTypeName(ed);

        if( "Gaefen".equals(typeString) ) {

            log.info( "setting up gaefen animation config for:" + agent );
            ed.setComponents( anim, new AnimationConfig( agent, 
                                           new LayerConfig( null, "Eat", "Idle", "Walk", "Run" ) ) );
             
            // This branch, like the Bird, Butterfly and Dog branches, expects the body shape to be
            // a RigShape and replaces the animator built in initialize.
            RigShape rig = (RigShape)getBody().shape;
            rigAnimator = new RigAnimator( rig, 0.7, 0.7, flying );
                                             
            probe = new Probe( new Vec3d(0, 0.25, 0.5), 0.25 );
            if( rigAnimator != null ) {
                rigAnimator.human = false;
            }
            
            sightVolume.setFar(3.0);
            sightVolume.setHorizontalFov(Math.toRadians(50));
            sightVolume.setVerticalFov(Math.toRadians(20));
            
            spaceVolume.setRadius(2.0);
            
        } else if( "Bird".equals(typeString) ) {
        
            log.info( "setting up bird animation config for:" + agent );
            ed.setComponents( anim, new AnimationConfig( agent, 
                                           new LayerConfig( null, "Idle", "Walk", "Jog", "Run" ) ) );
             
            RigShape rig = (RigShape)getBody().shape;
            rigAnimator = new RigAnimator( rig, 0.7, 4, flying );
            rigAnimator.walkMultiplier = 2f;
            rigAnimator.jogMultiplier = 1f;
            probe = new Probe( new Vec3d(0, 0.25, 0.5), 0.25 );
            if( rigAnimator != null ) {
                rigAnimator.human = false;
            }
            
            sightVolume.setFar(3.0);
            sightVolume.setHorizontalFov(Math.toRadians(50));
            sightVolume.setVerticalFov(Math.toRadians(20));
            
            spaceVolume.setRadius(2.0);
        
        } else if( "Butterfly".equals(typeString) ) {
        
            log.info( "setting up butterfly animation config for:" + agent );
            ed.setComponents( anim, new AnimationConfig( agent, 
                                           new LayerConfig( null, "Idle", "Walk", "Run" ) ) );
            RigShape rig = (RigShape)getBody().shape;
            rigAnimator = new RigAnimator( rig, 0.7, 0.7, flying );
            rigAnimator.walkMultiplier = 1.5;
            rigAnimator.runMultiplier = 1.5;
            // Relies on mover existing, which initialize ensures by creating it before calling
            // updateType.
            mover.setDefaultGravity(GameConstants.WATER_GRAVITY);
            probe = new Probe( new Vec3d(0, 0.15, 0.15), 0.1 );
            if( rigAnimator != null ) {
                rigAnimator.human = false;
            }
            
            // A zero-sized sight frustum leaves this type without sight; its only perception is a
            // small personal space.
            sightVolume.setFar(0);
            sightVolume.setHorizontalFov(0);
            sightVolume.setVerticalFov(0);
            
            spaceVolume.setRadius(0.25);
            // Runs after the new animator is built with the old flag; if flying was false, this
            // call then pushes true to both the mover and the new animator.
            setFlying(true);
        
        } else if( "Dog".equals(typeString) ) {
        
            log.info( "setting up Dog animation config for:" + agent );
            
            ed.setComponents( anim, 
                    new AnimationConfig( agent, 
                           new LayerConfig( null, "Idle", "Idle2", "Walk", "Run" )) );

            
            RigShape rig = (RigShape)getBody().shape;
            rigAnimator = new RigAnimator( rig, 5, 5, flying );
                                             
            probe = new Probe( new Vec3d(0, 0.5, 0.5), 0.25 );
            
            sightVolume.setFar(12.0);
            sightVolume.setHorizontalFov(Math.toRadians(60));
            sightVolume.setVerticalFov(Math.toRadians(30));
            
            spaceVolume.setRadius(2.0);
             
            if( rigAnimator != null ) {
                rigAnimator.human = false;
            }
            
        } else if( "Basic NPC".equals(typeString) ) {
        
            log.info( "setting up basic NPC animation config for:" + agent );
            
            // Unlike the other branches, this one keeps the rigAnimator created in initialize and
            // only marks it human.
            ed.setComponents( anim, new AnimationConfig( agent, 
                                           new LayerConfig( null, "Idle", "Walk", "Jog" ) ) );

            probe = new Probe( new Vec3d(0, 0.5, 0.5), 0.25 );
         
            sightVolume.setFar(24.0);
            sightVolume.setHorizontalFov(Math.toRadians(40));
            sightVolume.setVerticalFov(Math.toRadians(30));
            
            spaceVolume.setRadius(1.5);
             
            if( rigAnimator != null ) {
                rigAnimator.human = true;
            }
            
        }
        // Runs for every type, matched or not, passing the name and level.
        if( brain != null ) {
            brain.setAgentType( typeString, type.getLevel() );
        }
    }       
    
    /**
     * Called for each contact involving the body between updates. Contacts whose normal is less
     * than upThreshold upward are treated as walls and may mark the agent blocked; the rest count
     * as ground, and any rigid body on the other side adds its velocity.
     */
    public void newContact( Contact<EntityId, MBlockShape> contact ) {
 
        RigidBody<EntityId, MBlockShape> body = getBody();
       
        // Friction is lowered on every contact, ground or wall, before any other check.
        contact.friction = 0.01;
        
        // Note: there's an assumption here that we are standing vertically up.
        double upness = Vec3d.UNIT_Y.dot(contact.contactNormal);
        // upness is the normal's y. Example: normal (0,0.6,-0.8) gives 0.6, below 0.7, so it is
        // not ground; facing +Z, front is -0.8, so the agent is blocked and avoidance gets the
        // contact.
        if( upness < upThreshold ) {
            // Anything not close enough to vertical we will NOT consider
            // a ground contact.
                        
            // Let's do a quick front/back check...
            Vec3d dir = body.orientation.mult(Vec3d.UNIT_Z);
            double front = dir.dot(contact.contactNormal);
            if( front < 0 ) {
                blocked = true;
            
                // The contact is in front of us so let the avoidance
                // steering handle it.
                nearContactSteering.newContact(contact);
            }
            return;
        }        
        // Any steep-enough contact sets onGround, even one whose other side is not a rigid body.
        onGround = true;
        
        RigidBody<EntityId, MBlockShape> other = null;
        if( contact.body1 == body ) {
            if( contact.body2 instanceof RigidBody<?,?> ) {
                other = (RigidBody<EntityId, MBlockShape>)contact.body2;
            }
        } else if( contact.body2 == body ) {
            if( contact.body1 instanceof RigidBody<?,?> ) {
                other = contact.body1;
            }
        } 
        if( other != null ) {
            // Summed here; calculateCollisionData later divides by groundContactCount.
            groundVelocity.addLocal(other.getLinearVelocity());
            groundContactCount++;
            groundEntity = other.id;
        }
    }

    /**
     * Example: two ground contacts with velocities (2,0,0) and (0,0,0) sum to (2,0,0), and
     * dividing by 2 gives (1,0,0). With no contacts the vector stays at zero.
     */
    protected void calculateCollisionData() {    
    
        // Finish up velocity of the ground
        if( groundContactCount > 0 ) {
            // We were in contact with 1 or more ground entities
            // this frame.  Average the ground velocity.
            groundVelocity.multLocal(1.0 / groundContactCount);
            if( log.isDebugEnabled() ) { log.debug("walk: groundVelocity:" + groundVelocity); }
        }
    }
        
    /**
     * Runs at the end of update, after everything has read this frame's data. Setting lastPosition
     * now makes the next displacement cover one frame. Resetting nearContactSteering takes its
     * forward and left axes from the current orientation for the contacts that follow.
     */
    protected void invalidateCollisionData() {
        groundEntity = null;
        groundContactCount = 0;
        groundVelocity.set(0,0,0);
        onGround = false;
        blocked = false;
        lastPosition.set(getBody().position);
        nearContactSteering.reset();
    }

    /**
     * Keeps only the rotation about the y axis by zeroing the x and z Euler angles and the
     * matching spin components. The quaternion is rebuilt only when something nonzero was
     * stripped.
     */
    protected void killVerticalRotation( RigidBody<EntityId, MBlockShape> body ) {
        // Prevent twisting/tipping over due to contact
        // by stripping out rotational aspects of the
        // QuatD.
        body.orientation.toAngles(angles);
        if( angles[0] != 0f || angles[2] != 0f ) {
            angles[0] = 0f;
            angles[2] = 0f;
            body.orientation.fromAngles(angles);
        }                
        
        Vec3d rot = body.getRotationalVelocity();
        if( rot.x != 0 || rot.z != 0 ) {
            rot.x = 0;
            rot.z = 0;
            body.setRotationalVelocity(rot);
        }

        // Any body below y 0 is moved straight to y 700 by writing its position.
        if( body.position.y < 0 ) {
            // Force "drop in"
            body.position.y = 700;            
        }
    }
    
    /**
     * Starts at 0, so the first update with a positive frameTime writes a spawn position.
     */
    private long nextSpawnUpdateTime = 0;
    private long updateInterval = 5000000000L;
    
    /**
     * Per frame: finish contact data, keep the body upright, move perception volumes, measure
     * velocity, run the brain, build and merge steering, then apply it through the mover and
     * animator. Contact data is cleared afterward, and the spawn position is saved now and then.
     */
    public void update( long frameTime, double step ) {
        if( !enabled ) {
            return;
        }

        // Warp the agent wherever we would like
        if( warpTo != null ) {
            log.info("Warping to:" + warpTo);
            physics.getPhysicsSpace().teleport(agent, warpTo, new Quatd());
            warpTo = null;
            return;
        } 
        RigidBody<EntityId, MBlockShape> body = getBody();
        
        if( log.isTraceEnabled() ) { log.trace("update(" + step + ")  temperature:" + body.getTemperature()); }
        if( debugAgent ) { log.info("update(" + step + ")  temperature:" + body.getTemperature()); }
        
        // Must come before anything reads groundVelocity: the velocity subtraction below and the
        // brain through getLinearVelocity.
        calculateCollisionData();
        killVerticalRotation(body);
        
        // The eye translation goes from shape space to body space and then to world space, and the
        // frustum takes the body rotation combined with the eye rotation. Without an eye it sits
        // 0.8 above the body position with the body orientation.
        if( eyeAttachment != null ) {
            eyeAttachment.update();
            Vec3d bodyRelative = body.shape.shapeToBody(eyeAttachment.getTranslation(), null);
            Quatd worldRot = body.orientation.mult(eyeAttachment.getRotation());
            sightVolume.set( body.localToWorld(bodyRelative, null), worldRot );
        } else {
            sightVolume.set( body.position.add(0, 0.8, 0), body.orientation );
        }
        sightPerception.update(step);

        if( cogAttachment != null ) {
            cogAttachment.update();
            Vec3d bodyRelative = body.shape.shapeToBody(cogAttachment.getTranslation(), null);
            Quatd worldRot = body.orientation.mult(cogAttachment.getRotation());
            spaceVolume.setPosition( body.localToWorld(bodyRelative, null) );
        } else {
            spaceVolume.setPosition( body.position.add(0, 0.8, 0) );
        }
        personalSpace.update(step);
        
        // Example: a move of 0.001 in x gives lengthSq 1e-6, under 4e-6 (0.002 units), so it
        // counts as stopped; a move of 0.05 over step 0.016 gives 3.125 units per second.
        if( step > 0 ) {
            actualVelocity.set(body.position);
            actualVelocity.subtractLocal(lastPosition);
            
            // Prevent jerking due to small floating point differences
            // ie: trying to prevent animation from jerking between walking
            //     and idle bc we are moving some micro bit left over from physics
            if( actualVelocity.lengthSq() < 4e-06 ) {
                actualVelocity.set(0,0,0);
            }
            actualVelocity.multLocal(1.0 / step);
        } else {
            // With a zero step a displacement cannot be divided, so the solver's velocity is used
            // instead.
            actualVelocity.set(body.getLinearVelocity());
        }
        
        // Adjust by any ground velocity
        actualVelocity.subtractLocal(groundVelocity);
        
        // Run the brain.
        brain.update(frameTime, step);
        
        movementInput.clear();
        probeMovementInput.clear();
        steer.calculateSteering(movementInput);
        
        if( debugAgent ) {
            log.info("steer:" + steer);
            log.info("steer output:" + movementInput.move);
        }
        
        // Contact avoidance takes precedence over the probe. Merge example: s=(0.3,0,1),
        // p=(-0.5,0,0.8); the x signs differ and p.x is nonzero, so x becomes -0.5, and since p.z
        // is nonzero, z becomes 1*0.8 = 0.8.
        if( nearContactSteering.calculateSteering(probeMovementInput) ) {
        
            if( debugAgent ) { log.info( "--------- avoiding ----------" ); }
            
            Vec3d s = movementInput.move;
            Vec3d p = probeMovementInput.move;
            if( debugAgent ) { log.info("blocked s:" + s + "  p:" + p); }
    
            if( s.x < 0 && p.x < 0 ) {
                movementInput.move.x = Math.min(s.x, p.x);
            } else if( s.x > 0 && p.x > 0 ) {
                movementInput.move.x = Math.max(s.x, p.x);
            } else if( p.x != 0 ) {
                movementInput.move.x = p.x;
            }
             
            // Avoidance output always has z 0.8, so this scales the primary forward speed to 80
            // percent instead of replacing it.
            if( Math.abs(probeMovementInput.move.z) > 0 ) {
                movementInput.move.z = s.z * p.z;
            }
        } else if( probe != null ) {
            if( debugAgent ) { log.info( "--------- probing ----------" ); }
            
            probe.reset();
            // The probe is its own listener, so each reported contact goes through
            // Probe.newContact into its private avoidance.
            physics.getPhysicsSpace().queryContacts(probe.position, probe.orientation,
                                                    probe.shape, probe.filter, probe);                            

            if( probe.calculateSteering( probeMovementInput ) ) {
                Vec3d s = movementInput.move;
                Vec3d p = probeMovementInput.move;
                
                if( s.x < 0 && p.x < 0 ) {
                    movementInput.move.x = Math.min(s.x, p.x);
                } else if( s.x > 0 && p.x > 0 ) {
                    movementInput.move.x = Math.max(s.x, p.x);
                } else if( p.x != 0 ) {
                    movementInput.move.x = p.x;
                }
                 
                if( Math.abs(probeMovementInput.move.z) > 0 ) {
                    movementInput.move.z = s.z * p.z;
                }
            }
        }
        
        if( blocked && debugAgent ) { log.info( "**** Blocked ****" ); }
        if( debugAgent ) { log.info("movementInput:" + movementInput.move + "   actualVelocity:" + actualVelocity); }
        
        mover.steer(movementInput, actualVelocity, onGround, step);
        
        if( rigAnimator != null ) {
            rigAnimator.update(movementInput, actualVelocity, onGround, step);
        }
            
        // Woken every frame so steering keeps acting on the body even when it would otherwise
        // settle.
        body.wakeUp(true);
        
        if( debugAgent ) { 
            log.info("wakeup body:" + body.id);
        }
        
        // Must stay after the mover and animator, which still read onGround and the
        // ground-relative velocity.
        invalidateCollisionData();

        // Periodically store the current position as the spawn position
        if( frameTime > nextSpawnUpdateTime ) {
            nextSpawnUpdateTime = frameTime + updateInterval;        
            Vec3d wPos = body.shape.getWorldShapeOrigin(body);
            ed.setComponent( agent, new SpawnPosition( GameConstants.PHYSICS_GRID, wPos, body.orientation ) );
        }                
    }

    /**
     * Keeps, per frame, the closest contact in front of the body whose normal faces back toward
     * it, and turns its sideways offset into an avoidance steer. reset must run before each
     * frame's contacts so the forward and left axes match the body's orientation.
     */
    private class ContactAvoidance implements SteeringPrimitive, ContactListener<EntityId, MBlockShape> {
        
        private Vec3d dir = new Vec3d();
        private Vec3d left = new Vec3d();
        private double minDistanceSq;
        private Contact<EntityId, MBlockShape> closest;
        private double forward;
        private double side;
        private Vec3d relative = new Vec3d();
        private List<Contact<EntityId, MBlockShape>> contacts = new ArrayList<Contact<EntityId, MBlockShape>>();

        public ContactAvoidance() {
        }
        
        public void reset() {
            // Infinity makes the first qualifying contact the closest.
            minDistanceSq = Double.POSITIVE_INFINITY;
            closest = null;
            getBody().orientation.mult(Vec3d.UNIT_Z,dir);
            getBody().orientation.mult(Vec3d.UNIT_X,left);
            side = 0;
            forward = 0;
            contacts.clear();               
        }

        public void newContact( Contact<EntityId, MBlockShape> contact ) {
            contacts.add(contact);
                               
            relative.set(contact.contactPoint).subtractLocal(getBody().position);
            
            // Skip contacts whose normal points along the relative direction
            double facing = contact.contactNormal.dot(relative);
            if( facing > 0 ) {
                return;                
            }
            
            // ...and contacts behind us 
            double fwd = relative.dot(dir);
            if( fwd < 0 ) {
                return;
            }
                
            // Distances are measured from the body position, even when contacts come from the
            // probe's sphere.
            double distSq = contact.contactPoint.distanceSq(getBody().position);
            
            // Now look for the closest
            if( distSq < minDistanceSq ) {            
                closest = contact;
                minDistanceSq = distSq;
                // Keep track of the side and forward location 
                side = relative.dot(left);
                forward = fwd;               
            }          
        }

        @Override
        public boolean calculateSteering(AgentMovementInput target) {
            if( forward > 0 ) {
                // It is in front of us
                double steer = Math.min( 1, 1.0 - Math.abs(side) );
                
                // Want to go more right when left is bigger
                if( side > 0 ) {
                    steer *= -1;
                }
                target.move.set(steer, 0, 0.8);
                return true;
            }
            return false;
        }
    }
    
    /**
     * Plain collector for one contact query; the query methods create a fresh one per call, so
     * results never carry over.
     */
    private static class ContactResults implements ContactListener<EntityId, MBlockShape>, 
                                                   Iterable<Contact<EntityId, MBlockShape>> {
        private List<Contact<EntityId, MBlockShape>> results = new ArrayList<Contact<EntityId, MBlockShape>>();
        
        public ContactResults() {
        }
        
        @Override
        public Iterator<Contact<EntityId, MBlockShape>> iterator() {
            return results.iterator();
        }
        
        public void newContact( Contact<EntityId, MBlockShape> contact ) {
            results.add(contact);
        } 
    }
    
    /**
     * Ghost sphere placed at a body-local offset and queried each frame it is used, so obstacles
     * can be found ahead before the body touches them.
     */
    private class Probe implements ContactListener<EntityId, MBlockShape> {

        private MBlockShape shape;
        private double radius;
        private Vec3d offset;
        private Quatd orientation = new Quatd();
        private QueryFilter<EntityId, MBlockShape> filter = new QueryFilter(255);
        private Vec3d position = new Vec3d();
        /**
         * Kept separate from nearContactSteering so probe contacts and real contacts never mix
         * within a frame.
         */
        private ContactAvoidance avoidance = new ContactAvoidance();

        public Probe( Vec3d offset, double radius ) {
            this.radius = radius;
            this.shape = MBlockShape.createGhost(radius);
            this.offset = offset;
        }          

        public boolean calculateSteering(AgentMovementInput target) {
            return avoidance.calculateSteering(target);
        }
       
        /**
         * Moves the probe to the body-local offset in world space; its orientation stays the
         * identity.
         */
        public void reset() {
            if( offset != null ) {
                getBody().localToWorld(offset, position);
            }
            avoidance.reset();
        } 

        public void newContact( Contact<EntityId, MBlockShape> contact ) {
            // Skip anything where we are one of the two bodies
            if( contact.body1 == getBody() || contact.body2 == getBody() ) {
                // Contacts with the agent's own body are skipped, so the probe only steers around
                // other bodies.
                return;
            }
            avoidance.newContact(contact);
        }
    }  
}
