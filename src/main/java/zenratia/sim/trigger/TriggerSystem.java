/*
 * Runs a TriggerProcessor on its own iteration thread for the simulation. initialize builds both
 * from the registered EntityData, and start and stop control the thread. Each simulation update
 * requests one more iteration, so trigger processing is paced by the simulation.
 */
package zenratia.sim.trigger;

import com.simsilica.es.EntityData;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;
import com.simsilica.thread.IterationProcessorThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerSystem extends AbstractGameSystem {
 
    static Logger log = LoggerFactory.getLogger(TriggerSystem.class);
 
    private EntityData ed;
 
    private IterationProcessorThread thread;
    private TriggerProcessor processor;
 
    public TriggerSystem() {
    }
 
    /**
     * Valid only after initialize, which creates the processor.
     */
    public String getDiagnostics() {
        return processor.getDiagnostics();
    }
 
    @Override
    protected void initialize() {
        ed = getSystem(EntityData.class);
        // Initialization fails without an EntityData system, since the processor needs it.
        if( ed == null )
            throw new RuntimeException( getClass().getName() + " system requires an EntityData object.");
        
        processor = new TriggerProcessor(ed);
        thread = new IterationProcessorThread("triggerSystem", processor, true);
    }

    @Override
    protected void terminate() {
    }
    
    @Override
    public void start() {
        thread.start();
    }
    
    @Override
    public void update( SimTime time ) {
        // Queue up another iteration
        thread.iterate();
    }

    @Override
    public void stop() {
        thread.close();
    }
}
