/*
 * Builds per-species brain setups by registering signal handlers on a Brain, plus periodic signal
 * generators for the Gaefen. Each handler either builds a Reaction from Behaviors and
 * SteeringPrimitives combinators or returns null, which gives no reaction from that handler. IDLE
 * handlers draw one Math.random() value and split it into probability bands that choose between
 * sitting still, wandering, flying or heading home. Handlers for Talk, Pet and EnteredView resolve
 * the signal value to a Mob through the brain and give up when the brain finds none. Gaefen state
 * lives in the brain properties hunger and lonely: the generators raise or reset them, and the
 * handlers and behaviors read or lower them.
 */
package zenratia.sim.ai;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Contains overall brain configurations that can be run against
 *  brains to make them function.  
 *
 *  configure(brain) methods for brains that don't have intelligence
 *  methods on the mobs because future AI might be more clever
 *  and rely on more mob stats.
 *
 */
public class BrainConfigurations {

    static Logger log = LoggerFactory.getLogger(BrainConfigurations.class);
 
    /**
     * Registers only an IDLE handler. About 35% of draws sit still and the rest wander through
     * Behaviors.fly at a quarter of the wander speed.
     */
    public static void configureButterfly( Brain target ) {

        target.onSignal( Signal.IDLE, (brain, signal)->{

            // This single draw picks the branch. For example, r = 0.2 sits still, and r = 0.6
            // falls through to the wandering flight.
            double r = Math.random();
            if( r < 0.35 ) {
                // Idle for a bit
                double idleTime = 1 + Math.random() * 3;
                // idleTime, drawn just above in the range 1 up to but not including 4, is passed
                // to Behaviors.limited around a zero constant steering and is appended unformatted
                // to the debug name.
                return (new Reaction(Behaviors.limited(Behaviors.constant("Idle", SteeringPrimitives.constant(0, 0, 0)), idleTime))) 
                            .debugName("Idle:" + idleTime);
            } 

            // The wander time is drawn in [2, 5). wander(4, 1, .5) is scaled by .25, and
            // Behaviors.limited is applied outside the Behaviors.fly wrapper, so the limit covers
            // the whole flight.
            double idleTime = 2 + Math.random() * 3;
            Behavior wander = Behaviors.constant("Idle", SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, .5), .25));
            Behavior fly = Behaviors.fly(wander);
            return new Reaction(Behaviors.limited(fly, idleTime)) 
                            .debugName("Wander:" + idleTime);
        });
    } 

    /**
     * Sets up a dog. Talk, Pet and EnteredView target a specific Mob, and IDLE roams around an
     * optional home property.
     */
    public static void configureDog( Brain target ) {

        // Resolves the signal value to a Mob. When the brain finds none, the handler returns null
        // and no talk starts.
        target.onSignal( "Talk", (brain, signal) -> {
            Mob mob = brain.getMob(signal.getValue());
            if( mob != null ) {
                // No Behaviors.limited wraps this reaction, unlike the Pet and EnteredView
                // reactions. How long the talk runs is therefore left to TalkBehavior and the
                // TalkStop handler.
                return (new Reaction(new TalkBehavior(mob, "Idle2", 20))) 
                            .debugName("Talk:" + signal.getValue());
            }
            return null;
        } );
        // Removes the signal value as a converser only when the brain's current behavior is a
        // TalkBehavior, and yields no reaction in either case.
        target.onSignal( "TalkStop", (brain, signal) -> {
            Behavior b = brain.getCurrentBehavior();
            if( b instanceof TalkBehavior ) {
                ((TalkBehavior)b).removeConverser(signal.getValue());
            }
            return null;
        } );
        // Follows the signalled Mob with the Idle2 action, with 20 given as the Behaviors.limited
        // bound.
        target.onSignal( "Pet", (brain, signal) -> {
            Mob mob = brain.getMob(signal.getValue());
            if( mob != null ) {
                return (new Reaction(Behaviors.limited(new FollowBehavior(mob, "Idle2"), 20))) 
                            .debugName("Follow:" + signal.getValue());
            }
            return null;
        } );

        target.onSignal( "EnteredView", (brain, signal) -> {
            // Look for a player in view and if they
            // are the first time then follow them for a while.
            // Remember them for a while afterwards so we don't
            // do it again soon.
            RigidBody<EntityId, MBlockShape> body = signal.getValue();
            // A true result from refreshShortTermMemory is treated as having met this body
            // recently. The same 30 is used again in onDone when the body is first stored, so both
            // calls keep repeat meetings apart by the same span.
            if( brain.refreshShortTermMemory("friends", body.id, 30) ) {
                // Not interested at the moment.  They just want their privacy. 
                return null;
            } 
 
            // A body with no mob gives no reaction.
            Mob mob = brain.getMob(body.id);
            // A body with no Mob behind it, such as one the brain cannot resolve, ends the
            // handling here before any follow is built.
            if( mob == null ) {
                return null;
            }            
            
            // The follow repeats in doWhile while the squared distance to the mob exceeds 1, that
            // is, while the dog is more than 1 unit away. For example, 0.9 units gives 0.81, which
            // makes the condition false. onDone then barks and stores the body under friends for
            // 30, and the 20 passed to Behaviors.limited bounds the whole meeting.
            return (new Reaction(Behaviors.limited(Behaviors.doWhile(new FollowBehavior(mob, "Idle2"),
                                                                     b->{
                                                                        return b.getAgent().getLocation().distanceSq(mob.getLocation()) > 1;
                                                                     }
                                                         ).onDone(b->{
                                                             b.say("** Woof! **");
                                                             b.addShortTermMemory("friends", body.id, 30);
                                                         }),
                                                         20))) 
                        .debugName("Meet:" + body.id);
        } );

        // With no home property, the dog sits still for a draw in [0, 2). With a home, r below 0.5
        // sits still for 1 to 3, r in [0.5, 0.75) heads home, and the remaining quarter wanders at
        // half speed for 2 to 4.
        target.onSignal( Signal.IDLE, (brain, signal) -> {
 
            Vec3d home = brain.getProperty("home", (Vec3d)null);
            if( home == null ) {
                double idleTime = Math.random() * 2;
                return new Reaction(Behaviors.limited(Behaviors.constant("Idle", SteeringPrimitives.constant(0, 0, 0)), idleTime)).debugName("No home");
            }

            double r = Math.random();
            if( r < 0.5 ) {
                double idleTime = 1 + Math.random() * 2;
                return (new Reaction(Behaviors.limited(Behaviors.constant("Idle", SteeringPrimitives.constant(0, 0, 0)), idleTime))) 
                            .debugName("Idle:" + idleTime);
            } else if( r < 0.75 ) {
 
                // Head towards home
                if( home.distanceSq(brain.getAgent().getLocation()) > 1 ) {
                    // This branch is reached only when the dog is more than 1 unit from home.
                    // arrive at half speed repeats while the squared distance to home exceeds 1,
                    // and 10 is the outer Behaviors.limited bound.
                    Behavior arrive = Behaviors.constant("Idle", 
                                                         SteeringPrimitives.scaleSpeed(SteeringPrimitives.arrive(brain.getAgent(), home, .5), .5));
                    return new Reaction(Behaviors.limited(Behaviors.doWhile(arrive, b->{
                                                                return b.getAgent().getLocation().distanceSq(home) > 1;
                                                             }), 10))
                                    .debugName("Go home"); 
                }
                // When the dog is already within 1 unit of home, a draw in the go-home band
                // produces no reaction at all.
                return null;
            }

            double idleTime = 2 + Math.random() * 2;
            // The wander uses the same wander(4, 1, .5) as elsewhere but scales it by .5, double
            // the butterfly's and NPC's .25.
            return new Reaction(Behaviors.limited(Behaviors.constant("Idle", 
                                                                      SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, .5), .5)), 
                                                  idleTime))
                            .debugName("Wander:" + idleTime);
        } );
    } 

    /**
     *  Extremely primitive NPC configuration.
     */
    public static void configureNpc( Brain target ) {
 
        // Matches the dog's Talk handler, except that the talk action is Idle instead of Idle2.
        target.onSignal( "Talk", (brain, signal) -> {
            Mob mob = brain.getMob(signal.getValue());
            if( mob != null ) {
                return (new Reaction(new TalkBehavior(mob, "Idle", 20))) 
                            .debugName("Talk:" + signal.getValue());
            }
            return null;
        } );
        target.onSignal( "TalkStop", (brain, signal) -> {
            Behavior b = brain.getCurrentBehavior();
            if( b instanceof TalkBehavior ) {
                ((TalkBehavior)b).removeConverser(signal.getValue());
            }
            return null;
        } );

        // Uses the same bands as the dog's IDLE handler, with these differences: the sit-still
        // branch lasts [0, 2) instead of [1, 3), and both moving branches scale speed by .25.
        target.onSignal( Signal.IDLE, (brain, signal) -> {
 
            Vec3d home = brain.getProperty("home", (Vec3d)null);
            if( home == null ) {
                double idleTime = Math.random() * 2;
                return new Reaction(Behaviors.limited(Behaviors.constant("Idle", SteeringPrimitives.constant(0, 0, 0)), idleTime)).debugName("No home");
            }

            double r = Math.random();
            if( r < 0.5 ) {
                double idleTime = Math.random() * 2;
                return (new Reaction(Behaviors.limited(Behaviors.constant("Idle", SteeringPrimitives.constant(0, 0, 0)), idleTime))) 
                            .debugName("Idle:" + idleTime);
            } else if( r < 0.75 ) {
 
                // Head towards home
                if( home.distanceSq(brain.getAgent().getLocation()) > 1 ) {
                    // No doWhile distance check wraps this arrive, unlike the dog's go-home
                    // branch. The only bound given is the 10 passed to Behaviors.limited.
                    Behavior arrive = Behaviors.constant("Idle", 
                                                         SteeringPrimitives.scaleSpeed(SteeringPrimitives.arrive(brain.getAgent(), home, .5), 
                                                                                       .25));
                    return new Reaction(Behaviors.limited(arrive,
                                                          10))
                                    .debugName("Go home"); 
                }
                // The NPC is already within 1 unit of home, so this draw yields no reaction.
                return null;
            }
 
            double idleTime = 2 + Math.random() * 2;
            return new Reaction(Behaviors.limited(Behaviors.constant("Idle", 
                                                                      SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, .5), 
                                                                                                    .25)), 
                                                  idleTime))
                            .debugName("Wander:" + idleTime);
        } );
    } 

    /**
     *  The Gaefen are very simple prey creatures that are food-driven but
     *  form small flocks for camaraderie.
     */
    public static void configureGaefen( Brain target ) {

        // One eat instance is created per configureGaefen call and shared by the Hungry and IDLE
        // reactions for this brain. onStart zeroes steering and sets the Eat action. update lowers
        // hunger by 5 times the step and keeps running while the result stays above 0. For
        // example, from a hunger of 61, steps summing to 12.2 bring it to 0.
        Behavior eat = new AbstractBehavior() {
                    @Override
                    protected void onStart( Brain brain ) {                    
                        brain.getAgent().setDefaultAction("Eat");
                        brain.getAgent().setSteering(SteeringPrimitives.constant(0, 0, 0));
                    }                
                    @Override
                    public boolean update(long frameTime, double step) {
                        return getBrain().adjustProperty("hunger", -step * 5) > 0;
                    }
                };
        // On each 1.0 interval tick, hunger grows by the step. Once it is above 60, a Hungry
        // signal fires on every tick until eating lowers it. For example, if each tick's step were
        // 1.0, the first signal would come on the 61st tick from 0.
        target.addSignalGenerator(SignalGenerators.interval(1.0, (brain, frameTime, step)->{
                                                                 double hunger = brain.adjustProperty("hunger", step);
                                                                 if( hunger > 60 ) {
                                                                    brain.signal(new Signal("Hungry"));
                                                                 }
                                                             }));

        // On each 5.0 interval tick with no near bodies, lonely grows by the step, and a Lonely
        // signal fires once it passes 25. Any near body resets lonely to 0, and the write happens
        // only when the value is above 0.
        target.addSignalGenerator(SignalGenerators.interval(5.0, (brain, frameTime, step)->{
                                                                    List<RigidBody<EntityId,MBlockShape>> nearBodies = brain.getAgent().queryNearBodies();
                                                                    if( nearBodies.isEmpty() ) {
                                                                        double lonely = brain.adjustProperty("lonely", step);
                                                                        if( lonely > 25 ) {
                                                                            // We need to go flock
                                                                            brain.signal(new Signal("Lonely"));
                                                                        }
                                                                    } else {
                                                                        if( brain.getProperty("lonely", 0.0) > 0 ) {
                                                                            brain.setProperty("lonely", 0.0);
                                                                        }
                                                                    }
                                                                    
                                                                 }));

        // Hungry always answers with the shared eat behavior under the name Eating and never
        // returns null.
        target.onSignal("Hungry", (brain, signal)->{
                        return new Reaction("Eating", eat);
                    });
        target.onSignal("Pet", (brain, signal) -> {
            Mob mob = brain.getMob(signal.getValue());
            if( mob != null ) {
                return (new Reaction(Behaviors.limited(new FollowBehavior(mob, "Idle"), 20))) 
                            .debugName("Follow:" + signal.getValue());
            }
            return null;
        } );
        // IDLE starts eating once hunger exceeds 10, far below the 60 at which Hungry fires.
        // Otherwise 75% of draws wander for 2 to 6 and the rest sit still for 1 to 4. %.2f trims
        // the debug name to two decimals, for example Idle:3.47.
        target.onSignal(Signal.IDLE, (brain, signal) -> {
                        
                        // See if we're hungry
                        double hunger = brain.getProperty("hunger", 0.0);
                        if( hunger > 10 ) {
                            return new Reaction("Idle Eating", eat);
                        }

                        double r = Math.random();
                        if( r < 0.75 ) {
                            double idleTime = 2 + Math.random() * 4;
                            return (new Reaction(Behaviors.limited(Behaviors.constant("Idle", 
                                                                                      SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, 
                                                                                                                                              0.5), 
                                                                                                                    .25)), 
                                                                   idleTime))) 
                                    .debugName(String.format("Idle:%.2f", idleTime));
                        }
 
                        double idleTime = 1 + Math.random() * 3;
                        return (new Reaction(Behaviors.limited(Behaviors.constant("Idle", SteeringPrimitives.constant(0, 0, 0)), idleTime))) 
                                    .debugName(String.format("Sit still:%.2f", idleTime));
                    });

        // Picks the far body with the smallest squared distance to the agent. For example, squared
        // distances 9 and 4 pick the body at 4. An empty list leaves comrade null, and the handler
        // returns null.
        target.onSignal("Lonely", (brain, signal)->{
                            // Let's see about finding something to flock to
                            List<RigidBody<EntityId,MBlockShape>> farBodies = brain.getAgent().queryFarBodies();
                            double smallest = Double.POSITIVE_INFINITY;
                            RigidBody<EntityId,MBlockShape> comrade = null;
 
                            for( RigidBody<EntityId,MBlockShape> r : farBodies ) {
                                double d = r.position.distanceSq(brain.getAgent().getLocation());
                                if( d < smallest ) {
                                    // that's where we'll flock
                                    comrade = r;
                                    smallest = d;
                                }
                            }

                            if( comrade != null ) {
                                // Look up the mob
                                Mob m = brain.getMob(comrade.id);
                                // A nearest body that the brain cannot resolve to a Mob also
                                // yields null. The next-nearest body is not tried.
                                if( m != null ) {

                                    // Let's follow it for a while
                                    return (new Reaction(Behaviors.limited(Behaviors.doWhile(new FollowBehavior(m, "Idle"),
                                                                                             b->{
                                                                                                // The follow continues only while lonely is nonzero
                                                                                                // and the comrade's location is still in far range.
                                                                                                // Because the 5.0 generator resets lonely to 0 once
                                                                                                // any body is near, reaching the flock ends the
                                                                                                // follow.
                                                                                                double lonely = b.getProperty("lonely", 0.0);
                                                                                                if( lonely == 0 ) {
                                                                                                    return false;
                                                                                                }
                                                                                                if( !b.getAgent().isInFarRange(m.getLocation()) ) {
                                                                                                    return false;
                                                                                                }
                                                                                                return true;
                                                                                             }
                                                                                 ),
                                                                 20)))
                                                    .debugName("Flock to:" + comrade.id);
                                }
                            }
                            return null;
                        });

        // Values that are not a RigidBody give no reaction. Bodies of the same type get a coo and
        // also no reaction.
        target.onSignal("EnteredSpace", (brain, signal)->{
                                // Usually this should be a rigid body
                                if( !(signal.getValue() instanceof RigidBody) ) {
                                    return null;
                                }
                                RigidBody<EntityId,MBlockShape> b = signal.getValue();
                                if( brain.isSameType(b.id) ) {
                                    // We are friendly
                                    brain.say("** Coo **");
                                    return null;
                                }

                                // The check uses squared speed, so 4 means a speed above 2. For
                                // example, a velocity of (1.5, 1.5, 0) gives 4.5 and triggers a
                                // flee, while (1, 1, 0) gives 2 and is ignored.
                                double speedSq = b.getLinearVelocity().lengthSq();
                                if( speedSq > 4 ) {
                                    // Then we should get out of here and very fast
                                    brain.say("** Squawk **");
                                    Mob m = brain.getMob(b.id);                                    
                                    return (new Reaction(new PrimtiveFleeBehavior(m, "Idle", 4))) 
                                                .debugName("Fleeing:" + b.id);
                                }

                                return null;
                            });
    } 

    /**
     * Pet here is the same follow-for-20 handler as the Gaefen's, with the Idle action.
     */
    public static void configureBird( Brain target ) {

        target.onSignal( "Pet", (brain, signal) -> {
            Mob mob = brain.getMob(signal.getValue());
            if( mob != null ) {
                return (new Reaction(Behaviors.limited(new FollowBehavior(mob, "Idle"), 20))) 
                            .debugName("Follow:" + signal.getValue());
            }
            return null;
        } );

        target.onSignal( Signal.IDLE, (brain, signal) -> {
            
            // While airborne, the bird wanders at half speed with the Jog action. Here
            // Behaviors.limited sits inside a doWhile that repeats while the bird is not on the
            // ground, with fly around both. This is the reverse nesting of the dog's meeting,
            // where doWhile sits inside limited.
            if( !brain.getAgent().isOnGround() ) {
                // Then just fly around a bit, look for a place
                // to land, until we do.
                
                double idleTime = 2 + Math.random() * 4;
                Behavior b = Behaviors.constant("Jog", SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, .5), .5));
                return (new Reaction(Behaviors.fly(Behaviors.doWhile(Behaviors.limited(b, idleTime),
                                                                     bt->bt.getAgent().isOnGround() == false)))) 
                            .debugName(String.format("Land:%.2f", idleTime));
            }

            // On the ground, r below 0.5 flies for 2 to 6 with Jog. r in [0.5, 0.75) walks for 2
            // to 6 with the wander scaled to 0.1 and the Idle action. The rest sit still for 1 to
            // 4.
            double r = Math.random();
            if( r < 0.5 ) {
                double idleTime = 2 + Math.random() * 4;
                Behavior b = Behaviors.constant("Jog", SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, .5), .5));
                return (new Reaction(Behaviors.fly(Behaviors.limited(b, idleTime)))) 
                            .debugName(String.format("Fly-Idle:%.2f", idleTime));
            } else if( r < 0.75 ) {
                double idleTime = 2 + Math.random() * 4;
                Behavior b = Behaviors.constant("Idle", SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, .5), 0.1));
                return (new Reaction(Behaviors.limited(b, idleTime))) 
                              .debugName(String.format("Walk-Idle:%.2f", idleTime));
            } 
            double idleTime = 1 + Math.random() * 3;
            return (new Reaction(Behaviors.limited(Behaviors.constant("Idle", SteeringPrimitives.constant(0, 0, 0)), idleTime))) 
                        .debugName(String.format("Sit still:%.2f", idleTime));
        } );

        // Follows the Gaefen's EnteredSpace logic with Tweet and Flutter, but the flee uses the
        // Jog action and is wrapped in Behaviors.fly.
        target.onSignal("EnteredSpace", (brain, signal)->{
                                // Usually this should be a rigid body
                                if( !(signal.getValue() instanceof RigidBody) ) {
                                    return null;
                                }
                                RigidBody<EntityId,MBlockShape> b = signal.getValue();
                                if( brain.isSameType(b.id) ) {
                                    // We are friendly
                                    brain.say("** Tweet **");
                                    return null;
                                }

                                double speedSq = b.getLinearVelocity().lengthSq();
                                if( speedSq > 4 ) {
                                    // Then we should get out of here and very fast
                                    brain.say("** Flutter **");
                                    Mob m = brain.getMob(b.id);                                    
                                    return (new Reaction(Behaviors.fly(new PrimtiveFleeBehavior(m, "Jog", 4)))) 
                                                .debugName("Fleeing:" + b.id);
                                }

                                return null;
                            });
        
    } 
 
}
