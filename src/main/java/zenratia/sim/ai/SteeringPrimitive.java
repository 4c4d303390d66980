package zenratia.sim.ai;

/**
 *  Produces movement input for an agent each frame.
 */
public interface SteeringPrimitive {

    /**
     *  Writes into target.move and returns true when it produced steering.
     */
    public boolean calculateSteering( AgentMovementInput target );
}
