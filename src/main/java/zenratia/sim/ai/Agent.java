package zenratia.sim.ai;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 * A Mob whose location and orientation are redeclared, adding a linear velocity accessor.
 */
public interface Agent extends Mob {

    @Override
    public Vec3d getLocation();

    @Override
    public Quatd getOrientation();
    
    public Vec3d getLinearVelocity();    
}
