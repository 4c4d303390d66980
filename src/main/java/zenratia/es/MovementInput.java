package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The movement input of a player: the move direction (x strafe, y up/down,
 *  z forward, a value above 1 on an axis meaning running), the facing of the
 *  player's view and the button flags.
 */
public class MovementInput implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(MovementInput.class);

    public static final byte FLAG_JUMP = 0x01;
    // The primary button is held down and dragged
    public static final byte FLAG_DRAG1 = 0x02;

    private Vec3d move;
    private Quatd facing;
    private byte flags;

    /**
     * Nothing in this class calls this constructor, so it can only be reached by reflection.
     */
    private MovementInput() {
    }

    /**
     * The vector and quaternion are stored as given, not copied, so a caller that changes them
     * afterwards also changes this input.
     */
    public MovementInput( Vec3d move, Quatd facing, byte flags ) {
        this.move = move;
        this.facing = facing;
        this.flags = flags;
    }

    /**
     *  Returns a new input with the same move and flags but the given facing.
     */
    public MovementInput changeFacing( Quatd facing ) {
        // This builds a new instance instead of changing this one. The move vector is shared with
        // the original.
        return new MovementInput(move, facing, flags);
    }

    public Vec3d getMove() {
        return move;
    }

    public Quatd getFacing() {
        return facing;
    }

    public boolean isJumping() {
        // Flags combine as bits. For example, 0x03 means jumping and dragging at once.
        return (flags & FLAG_JUMP) != 0;
    }

    public boolean isDrag1() {
        return (flags & FLAG_DRAG1) != 0;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;

        MovementInput other = (MovementInput)o;
        // Flags are part of equality, so pressing or releasing a button alone makes a different
        // input.
        return other.flags == flags
            && Objects.equals(other.move, move)
            && Objects.equals(other.facing, facing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(move, facing, flags);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("move", move)
                .add("facing", facing)
                .add("flags", flags)
                .toString();
    }
}
