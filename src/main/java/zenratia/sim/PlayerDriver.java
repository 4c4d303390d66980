package zenratia.sim;

import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.sim.AnimPump;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.phys.KinematicInfo;
import com.simsilica.mblock.phys.MBlockContact;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.Frustum;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.es.MovementInput;
import zenratia.sim.ai.PerceptionSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Drives the player.
 *
 */
public class PlayerDriver extends AbstractControlDriver<EntityId,MBlockShape> implements CharacterDriver  {

    static Logger log = LoggerFactory.getLogger(PlayerDriver.class);

    private static final int phase = 2;

    private EntityData ed;
    private EntityId player;
    private Map<String,BodyAttachment> attachments = new HashMap<>();
    private long frame = 0;

    private Vec3d vTemp = new Vec3d();

    private double walkSpeed = 3.5;
    private double runSpeed = 3.75;

    private double groundImpulse = 200;

    private Vec3d desiredFlatVelocity = new Vec3d();
    private Vec3d desiredNaturalVelocity = new Vec3d();


    // direction pointer
    private Vec3d flatForward = new Vec3d();
    private Vec3d naturalForward = new Vec3d();
    private Vec3d sideways = new Vec3d();
    private Quatd facing = new Quatd();
    private Quatd flatFacing = new Quatd();
    private Vec3d flatDir = new Vec3d(); // used later for walk/run animation

    private boolean jump;
    private boolean running;

    private Vec3d walkVelocity = new Vec3d();
    private double averageWalkSpeed = 0;
    private double upThreshold = 0.7;
    private double verticalThreshold = 0.42;
    private double jumpForce = 9;
    private boolean shortJumps = true;
    private boolean autoBounce = true;

    private int groundContactCount = 0;
    private Vec3d groundVelocity = new Vec3d();
    private EntityId groundEntity;
    private boolean standing = false;
    private boolean canJump = false;
    private boolean isJumping = false;

    private boolean autoclimbEnabled = true;
    private double climbForce = 4 + -GameConstants.DEFAULT_GRAVITY.y;
    private double highestSideContact = 0;
    private boolean autoclimb = false;
    private boolean isClimbing = false;

    private Vec3d force = new Vec3d();
    private double[] angles = new double[3];
    private boolean noGravity = false;

    private boolean enabled = true;

    private RigShape rigShape;
    private AnimPump animPump;

    private boolean drag1 = false;
    private AttachmentPoint dragAttachmentPoint;
    private Vec3d dragOffset = new Vec3d(0, 0, 1);
    private Quatd dragOrientation = new Quatd();
    private double xDrag = 0, yDrag = 0; // normalized 0..1 drag position
    private boolean drag1Blocked = false; // set when hitting solid stuff
    private Vec3d blockNormal = new Vec3d();

    private Map<String, MBlockContact> newContacts = new HashMap<>();
    private Map<String, MBlockContact> oldContacts = new HashMap<>();


    private WorldView worldView;
    private boolean wet;

    private Activity currentActivity;
    private BodyAttachment rightHand;

    private Frustum sightVolume;
    private PerceptionSet sightPerception;

    private Map<String,Activity> activities = new HashMap<>();

    public PlayerDriver( World world, EntityData ed, EntityId player,
                         MPhysSystem<MBlockShape> physics ) {
        this.ed = ed;
        this.player = player;
        this.worldView = new WorldView(world);

        double rads = Math.toRadians(70);
        sightVolume = new Frustum(32, rads * 1.778, rads); // 16:9 aspect

        sightPerception = new PerceptionSet(sightVolume, physics.getPhysicsSpace());
        sightPerception.setSkip(player);
    }

    public Frustum getSightVolume() {
        return sightVolume;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void startActivity( String name ) {
        log.info(frame + " startActivity(" + name + ")");
        Activity activity = activities.get(name);
        if( activity == null ) {
            log.warn("No activity for:" + name);
            return;
        }
        if( currentActivity != null ) {
            currentActivity.reset();
        }
        this.currentActivity = activity;
    }

    public void endActivity( String name ) {
        log.info(frame + " endActivity(" + name + ")");
        if( currentActivity != null ) {
            currentActivity.reset();
            currentActivity = null;
        }
        if( rightHand != null && rightHand.getPart().getKinematicInfo() != null ) {
            rightHand.getPart().getKinematicInfo().setScale(0);
        }
    }

    @Override
    public void initialize( RigidBody<EntityId,MBlockShape> body ) {
        super.initialize(body);

        log.info("initialize(" + body + ")");

        log.info("AttachmentSystem initialize(" + body.id + ")");
        if( noGravity ) {
            body.setLinearAcceleration(new Vec3d(0, 0, 0));
        }
        body.setLinearDamping(0.2);

        if( body.shape instanceof RigShape ) {
            this.rigShape = (RigShape)body.shape;
            animPump = new AnimPump(rigShape, null);
            animPump.setCurrentAction("Idle", 1);
            rigShape.update(); // this should be setting up the rig bones nicely.
            log.info("rig shape:" + rigShape);

            activities.put("Swing Left", new SwingLeftActivity(rigShape, animPump));
            activities.put("Swing Down", new SwingDownActivity(rigShape, animPump));
        }
    }

    public void applyMovementInput( MovementInput input ) {
        if( log.isTraceEnabled() ) {
            log.trace("applyInput(" + input + ")");
        }
        this.jump = input.isJumping();
        this.drag1 = input.isDrag1();
        if( !drag1 ) {
            this.facing.set(input.getFacing());
            dragAttachmentPoint = null;
            drag1Blocked = false;
        } else {
            if( dragAttachmentPoint == null ) {
                dragAttachmentPoint = rigShape.getAttachmentPoint("hand.right");
                log.info("Found attachment point:" + dragAttachmentPoint);
            }
            // Get the camera direction pointer translated to character-space
            getBody().orientation.inverse().mult(input.getFacing(), dragOrientation);
            // Rotate a point out in front of us
            dragOffset.set(0, 0, 1);
            dragOrientation.mult(dragOffset, dragOffset);
            if( Double.isNaN(dragOffset.x) ) {
                log.info("NaN drag offset, facing:" + input.getFacing());
                dragOffset.set(0,0,1);
            }

            // Convert our offset to x/y points... specifically
            // x from -1/2 pi to 1/2 pi, and y from -0.15 pi to 0.15 pi
            Vec3d xz = new Vec3d(dragOffset.x, 0, dragOffset.z);
            double length = xz.length();
            // Normalizes the flat heading so xAngle is its yaw; if the offset points straight up
            // or down, length is zero and the heading stays zero, which atan2 takes as straight
            // ahead.
            if( length > 0 ) {
                xz.multLocal(1.0/length);
            }
            double xAngle = Math.atan2(xz.x, xz.z);
            // Pitch is measured against the flat length, so a straight-ahead offset gives yAngle 0
            // and yDrag 0.5.
            double yAngle = Math.atan2(dragOffset.y, length);

            double minAngle = -Math.PI/2;
            double maxAngle = Math.PI/2;
            if( xAngle < minAngle ) {
                xAngle = minAngle;
            } else if( xAngle > maxAngle ) {
                xAngle = maxAngle;
            }
            // Maps the clamped yaw onto 0..1, e.g. straight ahead (0 rad) gives 0.5 and a quarter
            // turn right (pi/2) gives 1.
            double xNewDrag = (xAngle - minAngle) / (maxAngle - minAngle);

            // Pitch is clamped to plus or minus 0.15 pi, the range named above, before being
            // mapped onto 0..1.
            minAngle = -0.47123889803846897;
            maxAngle = 0.47123889803846897;
            if( yAngle < minAngle ) {
                yAngle = minAngle;
            } else if( yAngle > maxAngle ) {
                yAngle = maxAngle;
            }
            double yNewDrag = (yAngle - minAngle) / (maxAngle - minAngle);

            // The tricky part... determining if the new angles would drive the
            // hand further into the block.
            boolean haltDrag = drag1Blocked;
            // Direction of the proposed change in drag position, in the same x/y drag space that
            // the blocked check compares against.
            Vec3d dragDir = new Vec3d( xNewDrag - xDrag, yNewDrag - yDrag, 0 );
            dragDir.normalizeLocal();
            // While blocked, the hand may only move in a direction whose dot with the block
            // normal, turned into body space, is positive; any other move keeps the old
            // xDrag/yDrag.
            if( haltDrag ) {
                // We have a block contact... determine if this would
                // drive 'into' it.
                Vec3d localNormal = getBody().orientation.inverse().mult(blockNormal);
                double dot = localNormal.dot(dragDir);
                log.info("*** dot:" + dot);
                if( dot > 0 ) {
                    haltDrag = false;
                }
            }

            if( !haltDrag ) {
                xDrag = xNewDrag;
                yDrag = yNewDrag;

                log.info("xDrag:" + xDrag + "   yDrag:" + yDrag);
            }
        }
        Vec3d move = input.getMove();
        double up = move.y;

        // Figure out movement angles relative to player/camera view
        this.running = false;
        flatForward.set(0, 0, move.z);
        naturalForward.set(0, 0, move.z);
        // Moves below 0.001 are treated as zero so that normalizing a zero vector is avoided.
        if( Math.abs(move.z) > 0.001 ) {
            facing.mult(flatForward,  flatForward);
            // Flattening and then rescaling keeps the input magnitude whatever the camera pitch,
            // so looking down does not slow walking.
            flatForward.y = 0;
            flatForward.normalizeLocal().multLocal(Math.abs(move.z));

            // The natural forward keeps the camera pitch; it is what swimming uses to dive or
            // rise.
            facing.mult(naturalForward, naturalForward);

            // An axis magnitude above 1 marks running; values up to 1 count as walking.
            if( Math.abs(move.z) > 1 ) {
                running = true;
            }
        }
        sideways.set(move.x, 0, 0);
        if( Math.abs(move.x) > 0.001 ) {
            facing.mult(sideways, sideways);
            sideways.y = 0;
            sideways.normalizeLocal().multLocal(Math.abs(move.x));
            if( Math.abs(move.x) > 1 ) {
                running = true;
            }
        }
        // Running scales by runSpeed, which is higher than walkSpeed, so running moves faster
        // than walking for the same axis value.
        if( running ) {
            flatForward.multLocal(runSpeed);
            naturalForward.multLocal(runSpeed);
            sideways.multLocal(runSpeed);
            up *= runSpeed;
        } else {
            flatForward.multLocal(walkSpeed);
            naturalForward.multLocal(walkSpeed);
            sideways.multLocal(walkSpeed);
            up *= walkSpeed;
        }

        desiredFlatVelocity.set(flatForward).addLocal(sideways);
        // The vertical part of the move input is added only to the flat velocity; it drives flying
        // up and swimming up.
        desiredFlatVelocity.y += up;

        desiredNaturalVelocity.set(naturalForward).addLocal(sideways);

        // Just for animation... the flat facing if it has changed
        Vec3d dir;
        dir = facing.mult(Vec3d.UNIT_Z);
        // While dragging, the body keeps facing the camera direction instead of turning toward the
        // move direction.
        if( (flatForward.lengthSq() > 0 || sideways.lengthSq() > 0) && !drag1 ) {
            // Flip 'dir' to flatForward.
            Vec3d moveDir = flatForward.add(sideways).normalizeLocal();
            // Walking backward keeps the body facing forward rather than turning around.
            if( flatForward.dot(dir) < 0 ) {
                moveDir = moveDir.mult(-1);
            }
            dir = moveDir;
        } // else we'll just use the unchanged 'dir'
        double flatRads = Math.atan2(dir.x, dir.z);
        // atan2 of two zeros gives 0, but NaN input from a degenerate facing must not reach the
        // orientation.
        if( Double.isNaN(flatRads) || Double.isInfinite(flatRads) ) {
            flatRads = 0; // just default to straight ahead
        }
        flatFacing.fromAngles(0, flatRads, 0);
        // flatDir is later used to sign the walk speed, so backward motion plays the animation in
        // reverse.
        flatDir = flatFacing.mult(Vec3d.UNIT_Z, flatDir);
    }

    @Override
    public void updateAttachment( String attachmentName, BodyAttachment attachment ) {
        log.info(player + " -> updateAttachment(" + attachmentName + ", " + attachment + ")");
        attachments.put(attachmentName, attachment);

        // The right hand is kept separately because swing contacts and the kinematic scale refer
        // only to it.
        if( "hand.right".equals(attachmentName) ) {
            this.rightHand = attachment;
        }
    }

    /**
     * Builds a key that is the same for the same pair of bodies and parts, so contacts can be
     * matched across frames; a part name is used when present, otherwise the block type.
     */
    private String contactToId( MBlockContact contact ) {
        StringBuilder sb = new StringBuilder();
        if( contact.body1 != null ) {
            sb.append(contact.body1.id);
        }
        sb.append(":");
        if( contact.part1 != null ) {
            sb.append(contact.part1.getName());
        } else {
            sb.append(contact.type1);
        }
        sb.append("->");
        if( contact.body2 != null ) {
            sb.append(contact.body2.id);
        }
        sb.append(":");
        if( contact.part2 != null ) {
            sb.append(contact.part2.getName());
        } else {
            sb.append(contact.type2);
        }
        return sb.toString();
    }

    protected String toString( int typeIndex ) {
        BlockType type = BlockTypeIndex.get(typeIndex);
        String name = type == null ? "null" : String.valueOf(type.getName());
        return name + "(" + typeIndex + ")";
    }

    protected void handleSwingContact( RigidBody<EntityId,MBlockShape> thisBody,
                                       Part part1, int type1,
                                       RigidBody<EntityId,MBlockShape> otherBody,
                                       Part part2, int type2,
                                       MBlockContact<EntityId> contact ) {
        // See if we contacted with an attachment... for now
        // just an attachment but eventually have more 'intelligent'
        // constraint criteria
        if( rightHand == null ) {
            return;
        }
        if( part1 == null ) {
            return;
        }
        KinematicInfo k1 = part1.getKinematicInfo();
        if( k1 == null ) {
            return;
        }

        // We've hit something so the kinematic part needs to not
        // keep smashing us.
        k1.setScale(0);

        // The scale is cleared even when no activity is running, so a stray hit from a hand that
        // is still swinging is damped too.
        if( currentActivity == null ) {
            return;
        }

        // Check to see if it's one of the kinematic parts
        // we care about.
        if( !Objects.equals(rightHand.getAttachment(), k1.getId()) ) {
            log.info("Ignoring. Right hand attachment:" + rightHand.getAttachment()
                    + "  kinematic attachment:" + k1.getId());
            return;
        }


        // Ok.. it's at least close... lets get the kVelocity and
        // forward the event
        Vec3d kVelocity = k1.getPointVelocity(thisBody, contact.contactPoint);
        currentActivity.newContact(contact, type1, type2, kVelocity);
    }

    public void newContact( Contact<EntityId,MBlockShape> contact ) {
        MBlockContact<EntityId> mContact = (MBlockContact<EntityId>)contact;
        RigidBody<EntityId,MBlockShape> body = getBody();

        // The contact is reordered so that "1" is always this player and "2" is the other body,
        // whichever order the physics reported.
        RigidBody<EntityId,MBlockShape> thisBody = null, otherBody = null;
        Part part1 = null, part2 = null;
        int type1 = -1, type2 = -1;
        if( contact.body1 == body ) {
            thisBody = body;
            // Only in this branch can the other body be something other than a rigid body, such as
            // the world, in which case otherBody stays null.
            if( contact.body2 instanceof RigidBody ) {
                otherBody = (RigidBody<EntityId,MBlockShape>)contact.body2;
            }
            type1 = mContact.type1;
            type2 = mContact.type2;
            part1 = mContact.part1;
            part2 = mContact.part2;
        } else if( contact.body2 == body ) {
            thisBody = body;
            otherBody = (RigidBody<EntityId,MBlockShape>)contact.body1;
            type1 = mContact.type2;
            type2 = mContact.type1;
            part1 = mContact.part2;
            part2 = mContact.part1;
        } else {
            log.error("Body:" + body.id + " received newContact() for some other body:" + contact);
            return;
        }

        // Swing handling runs first and does not stop the support checks below.
        handleSwingContact(thisBody, part1, type1, otherBody, part2, type2, mContact);

        // Otherwise, let's see if it's a surface that can support us
        double upness = Vec3d.UNIT_Y.dot(contact.contactNormal);
        // Contacts whose normal is below the vertical threshold count as walls. If we are pushing
        // into one, the contact height relative to the body origin is recorded for autoclimb.
        if( upness < verticalThreshold ) {
            contact.friction = 0; // side contacts don't get friction

            double dot = desiredFlatVelocity.dot(contact.contactNormal);
            if( dot < 0 ) {
                double yRelative = contact.contactPoint.y - thisBody.position.y;
                highestSideContact = Math.max(yRelative, highestSideContact);
                autoclimb = autoclimbEnabled;
            }
            return;
        }

        // How much are we willing to say... yup, I can stand on that?
        if( upness > upThreshold ) {
            canJump = true;
            standing = true;
        } else {
            // We'll count very steep things as things we could
            // climb up on
            // ...unless autoclimb is disabled
            canJump = autoclimbEnabled;
        }

        // Moving ground adds its velocity so the player can ride it; world contacts without a
        // rigid body do not count.
        if( otherBody instanceof RigidBody ) {
            groundVelocity.addLocal(otherBody.getLinearVelocity());
            groundContactCount++;
            groundEntity = otherBody.id;
        }
    }

    /**
     * Must run before the update uses groundVelocity; it turns the sum gathered in newContact into
     * an average.
     */
    protected void calculateCollisionData() {

        // Note: groundVelocity is just an average here
        if( groundContactCount > 0 ) {
            groundVelocity.multLocal(1.0 / groundContactCount);
            if( log.isDebugEnabled() ) {
                log.debug("walk: groundVelocity:" + groundVelocity);
            }
        }
    }

    /**
     * Called at the end of each update so the next physics step collects contacts from scratch. It
     * also rolls newContacts into oldContacts.
     */
    protected void invalidateCollisionData() {

        groundEntity = null;
        groundContactCount = 0;
        groundVelocity.set(0, 0, 0);
        canJump = false;
        standing = false;
        highestSideContact = 0;
        autoclimb = false;
        isClimbing = false;

        // Capture the 'old' contacts for next time but do it
        // in a way that will be less likely to dribble memory
        for( Map.Entry<String, MBlockContact> e : newContacts.entrySet() ) {
            if( oldContacts.containsKey(e.getKey()) ) {
                // Would be nice to copy 'new' data in but that data only
                // exists on the physics side anyway so we'd have to have
                // a new instance.  We don't really care about everything
                // just yet.
            }
        }
        oldContacts.clear();
        oldContacts.putAll(newContacts);
        newContacts.clear();

        drag1Blocked = false;
    }

    /**
     * Keeps the character upright by zeroing pitch and roll each frame, both in the orientation
     * and in the angular velocity.
     */
    protected void killVerticalRotation( RigidBody<EntityId,MBlockShape> body ) {
        // Until we get some sort of constraint for freezing the
        // X and Z axes, we'll just manually reset them anytime

        body.orientation.toAngles(angles);
        if( angles[0] != 0 || angles[2] != 0 ) {
            angles[0] = 0;
            angles[2] = 0;
            body.orientation.fromAngles(angles);
        }
        Vec3d rot = body.getRotationalVelocity();
        if( rot.x != 0 || rot.z != 0 ) {
            rot.x = 0;
            rot.z = 0;
            body.setRotationalVelocity(rot);
        }
        // A body that falls below y 0 is dropped back in from a height of 700.
        if( body.position.y < 0 )
            body.position.y = 700;
    }

    /**
     * Returns true only when entering water. Gravity is switched only when the state changes, so
     * repeated calls do nothing.
     */
    protected boolean setWet( boolean wet, RigidBody<EntityId,MBlockShape> body ) {
        if( this.wet == wet )
            return false;

        this.wet = wet;

        if( wet ) {
            body.setLinearAcceleration(GameConstants.WATER_GRAVITY);
            if( body.getLinearVelocity().y < -5 ) {
                log.info("***** SPLASH *****");
            }
            return true;
        } else {
            body.setLinearAcceleration(GameConstants.DEFAULT_GRAVITY);
            return false;
        }
    }

    private long nextSpawnUpdateTime = 0;
    /**
     * Five seconds in nanoseconds; the spawn position is saved at most this often.
     */
    private long updateInterval = 5000000000l;

    public void update( long frameTime, double step ) {
        frame++;
        if( !enabled )
            return;
        RigidBody<EntityId,MBlockShape> body = getBody();
        if( log.isTraceEnabled() ) {
            log.trace("update(" + step + ")  temperature:" + body.getTemperature());
        }
        // Collision data from the last physics step must be averaged before any force uses it.
        calculateCollisionData();
        killVerticalRotation(body);

        // The eye sits 0.8 above the body origin and looks along the camera facing, not the body's
        // flat facing.
        sightVolume.set(body.position.add(0, 0.8, 0), facing);
        sightPerception.update(step);

        // If we are under a fluid then we float.
        int fluid = worldView.getFluid(body.position.add(0,1.2,0));
        int fluidType = FluidUtils.getType(fluid);
        boolean splash = false;
        if( fluidType != 0 ) {
            FluidUtils.getLevel(fluid);
            splash = setWet(true, body);
        } else {
            splash = setWet(false, body);
        }        

        // The body always takes the flat facing computed from input, which overrides any yaw the
        // physics produced.
        body.orientation.set(flatFacing);

        Vec3d velocity = body.getLinearVelocity();
                                
        // Vertical velocity without the ground velocity factored in.
        double verticalVelocity = velocity.y - groundVelocity.y;
        
        if( wet ) {
            // Note: defaulting to the desired velocity which means
            // peeps will need to control how much they have while swimming 
            // by how much they swim AND how much their "friction" is.
            // Controlling friction means you need to let go of the 
            // walk keys.  I think given the limitations of the mouse-look
            // model, it'll come naturally. :)
            double up = desiredNaturalVelocity.y;            
            
            // If we're standing then below some point, we don't
            // really count as diving.
            if( standing && up < 0 )
                up = 0;
            
            if( desiredFlatVelocity.y > 0 ) {
                // 1:1 barring the air case... maybe curtail to 75% if 
                // not standing.
                up = Math.max(desiredFlatVelocity.y, up);
            }                                   
                                    
            if( jump ) {
                // Use the 'higher' of the max jump or the current velocity
                if( running ) {
                    up = Math.max(up, runSpeed);
                } else {
                    up = Math.max(up, walkSpeed);
                }
            }
            // While standing in water, the flat velocity is used, so looking down does not press
            // into the floor.
            if( standing ) {
                // We only apply flat force because the fluid handles
                // the rest. 
                // Except that the natural forward allows us to pull the 
                // climber out...
                if( up != 0 || desiredFlatVelocity.lengthSq() > 0 ) {            
                    force.set(desiredFlatVelocity);
                    force.y = up;
                    force.subtractLocal(velocity);
                    force.addLocal(groundVelocity);
                    // With no vertical intent, the y force is zeroed so buoyancy and gravity
                    // decide vertical motion.
                    if( up == 0 )
                        force.y = 0;        
                    // The force is proportional to the gap between desired and current velocity,
                    // scaled by groundImpulse times 10.
                    force.multLocal(groundImpulse * 10);
                    body.addForce( force );
                }
            } else {
                if( up != 0 || desiredNaturalVelocity.lengthSq() > 0 ) {
                    force.set(desiredNaturalVelocity);
                    force.y = up;
                    force.subtractLocal(velocity);
                    force.addLocal(groundVelocity);
                    log.info("wet up:" + up + "  force:" + force + " velocity:" + velocity);
                    if( up == 0 )
                        force.y = 0;        
                    force.multLocal(groundImpulse * 10);
                    body.addForce( force );
                }            
            }
            
        } else if( noGravity ) {
            // Act like we're in space and hold still
            body.getLinearVelocity().set(0, 0, 0);
        } else {
            // With no move input, no force is applied and the body coasts on damping and friction.
            if( desiredFlatVelocity.lengthSq() > 0 ) {
                force.set(desiredFlatVelocity).subtractLocal(velocity);
                force.addLocal(groundVelocity);

                // If we don't intend to move vertically... then let the world
                // push us down.  However, if we want to jump then we need
                // to disregard ground velocity.  Also, if we allow movement
                // at all in flight mode but not vertically then we will
                // be pushed to the ground.
                if( desiredFlatVelocity.y == 0 ) {
                    force.y = 0;
                }
                force.multLocal(groundImpulse * 10);

                // highestSideContact of 0 or less means the blocking wall was touched only at or
                // below the origin, a low step, so an upward lift of gravity plus 4 per unit of
                // mass is added.
                if( !isJumping && autoclimb && highestSideContact <= 0 ) {
                    // We can't jump but we've detected the need to auto-climb
                    // and do so with less impulse.
                    double mass = 1.0 / body.getInverseMass();
                    force.y += climbForce * mass;
                    isClimbing = true;
                }

                body.addForce( force );
            }

            if( jump ) {
                // A climb also allows a jump, so a player can hop up onto a ledge that is being
                // auto-climbed.
                if( (isClimbing || canJump) && !isJumping ) {
                    // Then this will start the initial jump impulse.
                    if( log.isDebugEnabled() ) {
                        log.debug("walk: -------------------JUMP!   velocity.y:" + velocity.y);
                    }
                    // The jump speed is set directly on top of the ground's vertical speed rather
                    // than added as a force, so it does not depend on mass.
                    velocity.y = groundVelocity.y;
                    velocity.y += jumpForce;
                    isJumping = true;
                }
            }
            else {
                // No jump this frame... so if we are jumping and still
                // going up, cut the jump short.
                if( shortJumps && isJumping && verticalVelocity > 0 ) {
                    if( log.isDebugEnabled() ) {
                        log.debug("walk: ---------------KILL JUMP!");
                    }
                    velocity.y = Math.min(velocity.y, groundVelocity.y + 2);
                }
                isJumping = false;
            }

            if( isJumping && log.isDebugEnabled() ) {
                log.debug( "walk:  y velocity:" + verticalVelocity );
            }
            
            // Once rising stops, the jump ends so that canJump can allow the next one.
            if( autoBounce && isJumping && verticalVelocity <= 0 ) {
                isJumping = false;
                if( log.isDebugEnabled() ) {
                    log.debug("walk: ---------------Jump done, faling.");
                }
            } 
        }

        // Check for active actions
        if( currentActivity != null ) {
            // A running activity owns the animation and sets the hand's kinematic scale every
            // frame.
            currentActivity.update(frameTime, step, facing.mult(Vec3d.UNIT_Z));
            if( rightHand != null && rightHand.getPart() != null
                    && rightHand.getPart().getKinematicInfo() != null ) {
                rightHand.getPart().getKinematicInfo().setScale(currentActivity.getKinematicScale());
            }
        } else if( drag1 ) {
            // Note: animPump.setCurrentAction() doesn't reset so let's make
            // sure we maintain the same frame of reference for the 'Swing'
            // animation time.
            animPump.setCurrentAction("Swing", 0);
            animPump.setTime(xDrag);
            rigShape.setMix("Swing", yDrag);
            rigShape.update();
        } else if( animPump != null && step > 0 ) {
            // Update animation for walking
            String action = "Idle";
            double animSpeed = 1.0;
            double effectiveSpeed;
            // Airborne frames count as speed 0 so the legs do not cycle while falling.
            if( standing || Math.abs(verticalVelocity) <= 0.01 ) {
                // Project the player velocity onto the flat direction with respect
                // to the ground.
                walkVelocity.set(velocity);
                walkVelocity.subtractLocal(groundVelocity);
                // Dampen our y velocity if we aren't wet (aka, swimming)
                if( !wet ) {
                    walkVelocity.y = 0;
                }

                effectiveSpeed = walkVelocity.length();
                if( walkVelocity.dot(flatDir) < 0 ) {
                    effectiveSpeed = -effectiveSpeed;
                }
            } else {
                effectiveSpeed = 0;
            }

            // Average to get rid of the forward/backward 'shuttering' we were experiencing
            if( effectiveSpeed != 0 && averageWalkSpeed == 0 ) {
                averageWalkSpeed = effectiveSpeed;
            } else {
                averageWalkSpeed = (averageWalkSpeed + effectiveSpeed) / 2;
            }

            double moveSpeed = Math.abs(averageWalkSpeed);
            if( moveSpeed < 0.001 ) {
                action = "Idle";
            } else if( moveSpeed < 2 * 0.9 ) {
                action = "Walk";
                // Note: walk moves too slow so we see weird sliding
                //       if we move too slowly.  Jog works ok across all speeds.
                animSpeed = 9 * (averageWalkSpeed / 2);
            } else {
                action = "Jog";
                animSpeed = averageWalkSpeed;
            }

            if( action != null ) {
                animPump.setCurrentAction(action, animSpeed);
                animPump.update(step);
                rigShape.update();
            }
        }

        // The body is kept awake so that player input is never ignored by a sleeping body.
        body.wakeUp(true);
        invalidateCollisionData();
        // Periodically record the spawn position
        if( frameTime > nextSpawnUpdateTime ) {
            nextSpawnUpdateTime = frameTime + updateInterval;
            // The world shape origin is saved, so the player respawns where the body is drawn.
            Vec3d wPos = body.shape.getWorldShapeOrigin(body);
            ed.setComponent(player, new SpawnPosition( GameConstants.PHYSICS_GRID, wPos, body.orientation ));
        }
    }
}
