/*
 * Hosts the activation processor as a game system. initialize requires EntityData and
 * GameActionSystem and builds the processor on its own IterationProcessorThread. start demotes
 * leftover active agents and then starts the thread, each update requests one iteration, and stop
 * closes the thread. Listeners are kept in a copy-on-write list shared with the processor, so they
 * can be added or removed while it iterates.
 */
package zenratia.sim.ai;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;
import com.simsilica.thread.IterationProcessorThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.es.AgentType;
import zenratia.sim.GameActionSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentActivationSystem extends AbstractGameSystem {
    static Logger log = LoggerFactory.getLogger(AgentActivationSystem.class);
    
    private EntityData ed;

    private IterationProcessorThread thread;
    private AgentActivationProcessor processor;
    private GameActionSystem gameActions;
    
    private List<ActivationZoneListener> listeners 
            = new CopyOnWriteArrayList<>();
            
    public AgentActivationSystem() {
    }
    
    /**
     * Valid only after initialize has created the processor.
     */
    public String getDiagnostics() {
        return processor.getDiagnostics();
    }
    
    public void addActivationZoneListener( ActivationZoneListener l ) {
        listeners.add(l);
    }
    
    public void removeActivationZoneListener( ActivationZoneListener l ) {
        listeners.remove(l);
    }
    
    @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        gameActions = getSystem( GameActionSystem.class, true );
        processor = new AgentActivationProcessor(ed, gameActions, listeners);
        thread = new IterationProcessorThread("agentActivationSystem", processor, true);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        // Runs before the thread starts, so the processor's first pass sees only passive agents
        // and raises just those in active zones.
        initializeAgentLevels();
        thread.start();
    }

    @Override
    public void update( SimTime time ) {
        thread.iterate();
    }

    @Override
    public void stop() {
        thread.close();
    }
    
    protected void initializeAgentLevels() {
        // Set all agents to passive to be sure, we will update later
        // as things are checked/wanted.
        ComponentFilter highFilter = AgentType.levelFilter(AgentType.LEVEL_HIGH);
        ComponentFilter lowFilter = AgentType.levelFilter(AgentType.LEVEL_LOW);
        ComponentFilter filter = Filters.or(AgentType.class, highFilter, lowFilter);
        
        // Matches agents at LEVEL_HIGH or LEVEL_LOW; each is logged with a warning and rewritten
        // to LEVEL_PASSIVE.
        for( EntityId id : ed.findEntities(filter, AgentType.class) ) {
            log.warn("Fixing agent:" + id + " to be passive.");
            AgentType type = ed.getComponent( id, AgentType.class );
            ed.setComponent(id, type.changeLevel(AgentType.LEVEL_PASSIVE));
        }
    }    
}
