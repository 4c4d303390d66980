package zenratia.sim.ai;

import com.simsilica.mathd.Vec3d;

/**
 *  The movement an agent wants for one frame: move.x is the turn rate (-1 to 1),
 *  move.y the pitch rate and move.z the forward fraction of top speed.
 */
public class AgentMovementInput {

    public final Vec3d move = new Vec3d();

    public AgentMovementInput() {
    }

    /**
     * Zeroes move in place. The vector is final, so anyone holding it sees the reset.
     */
    public void clear() {
        move.set(0, 0, 0);
    }
}
