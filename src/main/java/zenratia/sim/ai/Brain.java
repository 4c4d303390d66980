/*
 * Runs one agent's decision loop. Each update advances its own clock, expires short-term memories
 * and lets generators queue signals. Queued signals become reactions that may replace the current
 * behavior; that behavior is then updated and falls back to the default when it finishes.
 * Reactions come first from the current non-default behavior, then from handlers registered with
 * onSignal. A string-keyed property map holds shared state such as home, hunger and memories, and
 * results go out as DebugText and StatusText components.
 */
package zenratia.sim.ai;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.DynArray;
import com.simsilica.mphys.RigidBody;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import zenratia.es.AgentType;
import zenratia.es.DebugText;
import zenratia.es.LocationRelationship;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.StatusText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds a bunch of internal state information and is
 *  queried by a simple ability system to do some AI logic.
 *  It is also the target for signals and input handlers.
 *
 */
public class Brain {

    static Logger log = LoggerFactory.getLogger( Brain.class );
 
    private EntityData ed;
    private AgentDriver agent;
    /**
     * Both component values are read once in the constructor and not refreshed afterwards.
     */
    private ObjectTypeInfo objectType;
    private AgentType agentType;
    private long lastFrameTime;
    /**
     * Sum of update steps since construction; short-term memory expiry times use this clock.
     */
    private double brainTime;

    private Behavior defaultBehavior = Behaviors.constant( "Idle", SteeringPrimitives.constant(0, 0, 0) );
    private Behavior currentBehavior;
    
    private String debugText;
    /**
     * Set from a reaction's debug name and reset to default on fallback; a behavior's onStart may
     * overwrite it.
     */
    private String behaviorName;
    
    /**
     * getProperty casts without checking, so each key must always be used with one value type.
     */
    private Map<String,Object> properties = new HashMap<>(); 
    
    private final Behavior standStill;
    
    private SignalQueue signals = new SignalQueue();
    private CompositeSignalHandler signalHandlers = new CompositeSignalHandler();
    private DynArray<SignalGenerator> signalGenerators = new DynArray(SignalGenerator.class);
    private DynArray<ShortTermMemory> memoryArray = new DynArray(ShortTermMemory.class);
    
    public Brain( EntityData ed, AgentDriver agent ) {
        this.ed = ed;
        this.agent = agent;
        this.objectType = ed.getComponent(agent.getEntityId(), ObjectTypeInfo.class);
        this.agentType = ed.getComponent(agent.getEntityId(), AgentType.class);
        
        agent.setNearPerception(new Vec3d(0,0.25,1), 3);
        agent.setFarPerception(new Vec3d(0,0.25,2), 12);        
        
        // Only rigid bodies produce perception signals
        signalGenerators.add( (brain, frameTime, step)->{
            // Only RigidBody entries become signals; other body kinds entering or leaving the view
            // are ignored.
            PerceptionSet perception = agent.getSightPerceptionSet();
            for( AbstractBody<EntityId, MBlockShape> body : perception.getEntered() ) {
                if( body instanceof RigidBody ) {
                    signals.add( new Signal("EnteredView", (RigidBody)body) );
                }                
            }
            for( AbstractBody<EntityId, MBlockShape> body : perception.getExited() ) {
                if( body instanceof RigidBody ) {
                    signals.add( new Signal("ExitedView", (RigidBody)body) );
                }
            }
            perception.clearPendingState();
        });
        signalGenerators.add( (brain, frameTime, step)->{
            PerceptionSet perception = agent.getPersonalSpaceSet();
            for( AbstractBody<EntityId, MBlockShape> body : perception.getEntered() ) {
                if( body instanceof RigidBody ) {
                    signals.add( new Signal("EnteredSpace", (RigidBody)body) );
                }                
            }
            for( AbstractBody<EntityId, MBlockShape> body : perception.getExited() ) {
                if( body instanceof RigidBody ) {
                    signals.add( new Signal("ExitedSpace", (RigidBody)body) );
                }
            }
            perception.clearPendingState();
        });
        
        // Sets its own label, zero steering and the Idle action at start; update always returns
        // true, so it never ends by itself.
        this.standStill = new AbstractBehavior() {
            @Override
            protected void onStart( Brain brain ) {
                Brain.this.behaviorName = "Stand Still";
                agent.setSteering( SteeringPrimitives.constant(0,0,0) );
                agent.setDefaultAction("Idle");
            }
            public boolean update( long frameTime, double step ) {                
                return true;
            }
        };
    }

    public EntityId getEntityId() {
        return agent.getEntityId();
    }
     
    public AgentDriver getAgent() {
        return agent;
    }
 
    public Vec3d getInitialPosition() {
        return getProperty( "home", null );
    }
 
    public void setProperty( String name, Object value ) {
        properties.put(name, value);
    }
 
    /**
     * A missing key, or one mapped to null, gets the default stored as a side effect, so
     * getProperty("hunger", 0.0) on a new brain leaves hunger at 0.0 in the map. A stored value of
     * another type fails where the caller uses it.
     */
    public <T> T getProperty( String name, T defaultValue ) {
        Object value = properties.get(name);
        if( value == null ) {
            properties.put(name, defaultValue);
            return defaultValue;
        }
        return (T)value;
    }
 
    /**
     * The first call for a name creates the memory, stores it as a property and registers it for
     * expiry. An entry added at brainTime 10.0 with duration 3.0 is due at 13.0.
     */
    public boolean addShortTermMemory( String name, Object value, double duration ) {
        ShortTermMemory mem = getProperty(name, null);
        if( mem == null ) {
            // Create a default time sensitive one
            mem = new ShortTermMemory(0.2);
            setProperty(name, mem);
            memoryArray.add(mem);
        }
        return mem.add( value, brainTime + duration );
    }

    /**
     * Never creates the memory; it only extends an existing entry and returns false when the
     * memory is absent.
     */
    public boolean refreshShortTermMemory( String name, Object value, double duration ) {
        ShortTermMemory mem = getProperty(name, null);
        if( mem == null ) {
            return false;
        }
        return mem.updateIfExists( value, brainTime + duration );
    }

    public boolean hasShortTermMemory( String name, Object value ) {
        ShortTermMemory mem = getProperty(name, null);
        if( mem == null ) {
            return false;
        }
        return mem.contains(value);
    }

    /**
     * Compares this agent's AgentType, read at construction, with the other entity's current one;
     * entities without an AgentType never match.
     */
    public boolean isSameType( EntityId id ) {
        AgentType otherType = ed.getComponent(id, AgentType.class);
        if( otherType == null ) {
            return false;
        }
        
        log.info( "isSameType(" + id + "):" + otherType.toString(ed) + "  us:" + agentType.toString(ed) );
        return agentType.getTypeId() == otherType.getTypeId();
    } 

    /**
     * Treats a missing value as 0.0: with hunger at 0.5, adjustProperty("hunger", 0.25) stores and
     * returns 0.75.
     */
    public double adjustProperty( String name, double delta ) {
        double value = getProperty(name, 0.0);
        value += delta;
        setProperty(name, value);
        return value;
    }
 
    public void signal( Signal signal ) {
        signals.add(signal);
    }

    /**
     * Turns named external events into queued signals, which are acted on in the next
     * processSignals. Talking, Done Talking and Pet expect an EntityId as their first argument.
     */
    public void signal( String signal, Object... args ) {
        
        log.info( "signal(" + signal + ", " + Arrays.asList(args) + ")" );
        
        if( "Talking".equals(signal) ) {
            EntityId converser = (EntityId)args[0];
            log.info( "Stand still and face:" + converser );
            signals.add( new Signal("Talk", converser) );
        } else if( "Done Talking".equals(signal) ) {
            EntityId converser;
            
            if( args.length > 1 ) {
                log.info( "Saying:" + args[1] );
                say(String.valueOf(args[1]));
            }
            converser = (EntityId)args[0]; 
            signals.add( new Signal("TalkStop", converser) );
        } else if( "Pet".equals(signal) ) {
            EntityId petter = (EntityId)args[0];
            signals.add( new Signal("Pet", petter) );
        } else if( "Reset".equals(signal) ) {
            // Reload settings
            loadSettings();
        } else {
            log.info( "Unhandled signal:" + signal );
        }       
    }
 
    /**
     * Any unrecognized type name gets the NPC configuration, and home is reloaded afterwards.
     */
    public void setAgentType( String type, int level ) {
        log.info( "setAgentType(" + type + ", " + level + ")" );
        
        if( "Gaefen".equals(type) ) {
            BrainConfigurations.configureGaefen(this);
        } else if( "Bird".equals(type) ) {
            BrainConfigurations.configureBird(this);
        } else if( "Butterfly".equals(type) ) {
            BrainConfigurations.configureButterfly(this);
        } else if( "Dog".equals(type) ) {
            BrainConfigurations.configureDog(this);
        } else {
            BrainConfigurations.configureNpc(this);
        }
        loadSettings();
    }

    /**
     * Stores as home the location of the entity whose LocationRelationship has this agent as its
     * source, or null when there is none.
     */
    protected void loadSettings() {
        EntityId agentId = agent.getEntityId();
        EntityId homeId = ed.findEntity(LocationRelationship.sourceFilter(agentId), 
                                        LocationRelationship.class);
        if( homeId != null ) {
            setProperty( "home", ed.getComponent(homeId, LocationRelationship.class).getLocation() );
        } else {
            setProperty( "home", null );
        }
 
        log.info( "Setting home to:" + getProperty("home", null) );
    }
 
    /**
     * Called every update, so unchanged text skips writing an identical DebugText component each
     * frame.
     */
    protected void setDebugText( String debugText ) {

        if( Objects.equals( this.debugText, debugText ) ) {
            return;
        }        
        this.debugText = debugText;
        ed.setComponent(agent.getEntityId(), new DebugText(debugText));
    }
 
    /**
     * Speaks through the chat provider and also shows the quoted text as sound status from the
     * last frame time, for a duration of 4.0.
     */
    public void say( String text ) {
        agent.getChatProvider().say(text);
        
        say( text, lastFrameTime, 4.0 );
    }

    protected void say( String text, long startTime, double duration ) {
        // Display the phrase as status text for the given duration
        setStatusText( StatusText.TYPE_SOUND, "\"" + text + "\"", startTime, duration );
    }
    
    protected void setStatusText( int type, String text, long startTime, double duration ) {
        log.info( agent.getEntityId() + " - setStatusText(" + type + ", " + text + ", " + startTime + ", " + duration + ")" );        
        ed.setComponent(agent.getEntityId(), new StatusText(type, text, startTime, duration));
    } 
    
    public Mob getMob( EntityId entityId ) {
        return BodyPositionMob.create( ed, entityId );
    }
     
    public void addSignalGenerator( SignalGenerator generator ) {
        signalGenerators.add(generator);
    }
 
    public void onSignal( Signal<?> signalExample, SignalHandler handler ) {
        signalHandlers.addDelegate( signalExample.getClass(), signalExample.getType(), handler );
    }
 
    public void onSignal( String type, SignalHandler handler ) {
        signalHandlers.addDelegate(type, handler);
    }    
 
    public <T> void onSignal( Class<Signal<T>> signalClass, String type, SignalHandler<T> handler ) {
        signalHandlers.addDelegate(signalClass, type, handler);
    }    
 
    /**
     * The same instance does nothing. If the old default is running, the current behavior is
     * cleared, which stops the old default and starts the new one.
     */
    public void setDefaultBehavior( Behavior defaultBehavior ) {
        if( this.defaultBehavior == defaultBehavior ) {
            return;
        }
        boolean isRunning = this.defaultBehavior != null 
                                && this.defaultBehavior == this.currentBehavior;
        this.defaultBehavior = defaultBehavior;
        
        // If the current behavior was the previous default then
        // clear it.
        if( isRunning ) {
            setCurrentBehavior(null);
        }
    }

    public Behavior getDefaultBehavior() {
        return defaultBehavior;
    }

    /**
     * Passing the running instance does not restart it; otherwise the old behavior stops before
     * the new one starts, and null selects the default. Passing null while the default runs stops
     * and restarts the default.
     */
    public void setCurrentBehavior( Behavior currentBehavior ) {
        if( this.currentBehavior != null 
                && this.currentBehavior == currentBehavior ) {
            return;
        }
        
        if( this.currentBehavior != null ) {            
            this.currentBehavior.stop();
        }
        if( currentBehavior == null ) {
            behaviorName = "default";
        }
        this.currentBehavior = currentBehavior == null ? defaultBehavior : currentBehavior; 
        if( this.currentBehavior != null ) {
            this.currentBehavior.start(this);
        }
    }
    
    public Behavior getCurrentBehavior() {
        return currentBehavior;
    }

    protected boolean isIdle() {
        // We are idle if there is no current behavior or if the
        // current behavior is just the default
        return currentBehavior == null || currentBehavior == defaultBehavior;
    }

    protected Reaction generateReaction( Signal signal ) {
        // See if the current behavior wishes to handle it
        // We don't check the default (idle) behavior as a matter of
        // course.  
        if( currentBehavior != defaultBehavior && currentBehavior != null ) {
            Reaction reaction = currentBehavior.generateReaction(this, signal);
            if( reaction != null ) {
                return reaction;
            }
        }

        // Otherwise, try the global rules
        return signalHandlers.generateReaction(this, signal);
    }

    /**
     * A reaction without a behavior returns false so processSignals tries the next signal. The
     * debug name is set before the switch so the new behavior's onStart can overwrite it.
     */
    protected boolean setReaction( Reaction reaction ) {    
        Behavior newBehavior = reaction.getBehavior();
        if( newBehavior == null ) {
            return false;
        }
        
        behaviorName = reaction.getDebugName();
        
        setCurrentBehavior(newBehavior);
        
        return true;
    }
        
    protected void generateSignals( long frameTime, double step ) {
        for( SignalGenerator gen : signalGenerators.getArray() ) {
            gen.generateSignals(this, frameTime, step);
        }
    }
    
    protected void processSignals() {
        // Process all the current signals until we find
        // a reaction that is active.
        while( !signals.isEmpty() ) {
            // Signals with no reaction, or a reaction without a behavior, are dropped. After the
            // first reaction that installs a behavior, the loop stops and the rest stay queued for
            // the next update.
            Signal signal = signals.poll();
            Reaction reaction = generateReaction( signal );           
            if( reaction != null ) {
                if( setReaction(reaction) ) {
                    break;
                }
            } 
        }
         
        // If we are still idle then see if we can generate
        // a general rule.         
        if( isIdle() ) {
            Reaction reaction = generateReaction(Signal.IDLE);
            if( reaction != null ) {
                setReaction(reaction);
            }
        }
    }
 
    protected void expireShortTermMemory( double time, double step ) {
        for( ShortTermMemory mem : memoryArray.getArray() ) {
            mem.update(time, step);
        }
    }
 
    public double getBrainTime() {
        return brainTime;
    }
    
    /**
     * Memories expire before generators and reactions read them. Signals are processed before the
     * behavior update, so a newly chosen behavior is updated in the same frame.
     */
    public void update( long frameTime, double step ) {
        this.lastFrameTime = frameTime;
        
        brainTime += step;
        
        expireShortTermMemory(brainTime, step);
        
        // These things are producing signals
        generateSignals(frameTime, step);
        
        // This is consuming them
        processSignals();
        
        // Update the currently active behavior
        if( currentBehavior == null ) {
            setCurrentBehavior(null); // just to make sure we have something
        }
        // A behavior that returns false is replaced by the default; if the default returns false,
        // it is stopped and restarted.
        if( !currentBehavior.update(frameTime, step) ) {
            
            // If this current behavior is finished then we need to
            // bump back to the default.
            setCurrentBehavior(null);
        }
        
        // Update some debug info...
       
        String needsText = String.format( "H:%.02f L:%.02f", 
                                  (double)getProperty( "hunger", 0.0 ),
                                  (double)getProperty( "lonely", 0.0 ) );
        // With hunger 0.5 and lonely 0.25 after a fallback, this gives default:Idle:H:0.50 L:0.25.
        // Reading either need stores 0.0 when it is missing.
        setDebugText( behaviorName + ":" + agent.getDefaultAction() + ":" + needsText );
    }
}
