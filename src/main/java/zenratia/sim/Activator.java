package zenratia.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;

/**
 *  Whoever runs an action: a player's avatar or the world itself.  Action
 *  scripts see it as "activator" and use it for its position and view, for
 *  picking, for its components and for per-activator variables.
 */
public interface Activator {

    public EntityId getId();

    public Vec3d getEyePos();

    public Vec3d getPos();

    public Vec3d getLookDir();

    public Vec3d getDir();

    public Quatd getLookOrientation();

    public Quatd getOrientation();

    /**
     * Blocks along the activator's line of sight, nearest first.
     */
    public Iterator<BlockIterator.Intersection> pick();

    /**
     * Like pick(), but along the given ray and no farther than limit.
     */
    public Iterator<BlockIterator.Intersection> pick( Rayd ray, double limit );

    /**
     * The component of the given type on the activator's entity, or null.
     */
    public <T extends EntityComponent> T getAt( Class<T> type );

    /**
     * Per-activator variables for action scripts; see setProperty.
     */
    public Object getProperty( String name );

    public void setProperty( String name, Object value );
}
