package zenratia.assembly.db;

import com.google.common.base.MoreObjects;

/**
 *  The id of a stored subassembly.  As a string it is the id in hex; as a
 *  file or shape name it is that string with the type "asm", for example
 *  "1f.asm".
 */
public class SubassemblyId {

    private final long id;

    public SubassemblyId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     *  Parses what toIdString() gives.
     */
    public static SubassemblyId fromString( String s ) {
        // Unsigned hex parsing matches toHexString(), so every long round-trips, negatives
        // included: -1 is "ffffffffffffffff".
        return new SubassemblyId(Long.parseUnsignedLong(s, 16));
    }

    public String toIdString() {
        // No leading zeros: id 31 gives "1f".
        return Long.toHexString(id);
    }

    public String toFileName() {
        return toIdString() + ".asm";
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a SubassemblyId.
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return id == ((SubassemblyId)o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", toIdString())
                .toString();
    }
}
