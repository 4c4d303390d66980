/*
 * An entity component holding a vehicle's desired move vector and facing; unlike the persistent
 * components beside it, it implements only EntityComponent. Both fields are set once in the
 * constructor and only read afterwards.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The driving input of a vehicle: the move direction (x strafe, y up/down,
 *  z forward) and the facing the driver wants.
 */
public class VehicleInput implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(VehicleInput.class);

    private Vec3d move;
    private Quatd facing;

    private VehicleInput() {
    }

    public VehicleInput( Vec3d move, Quatd facing ) {
        this.move = move;
        this.facing = facing;
    }

    public Vec3d getMove() {
        return move;
    }

    public Quatd getFacing() {
        return facing;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        VehicleInput other = (VehicleInput)o;
        // Objects.equals lets inputs with a null move or facing compare without a
        // NullPointerException; hashCode hashes the same two fields, so equal inputs hash alike.
        return Objects.equals(other.move, move) && Objects.equals(other.facing, facing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(move, facing);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("move", move)
                .add("facing", facing)
                .toString();
    }
}
