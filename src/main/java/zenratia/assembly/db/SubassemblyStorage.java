package zenratia.assembly.db;

import java.util.function.Function;

import zenratia.assembly.Subassembly;

/**
 *  Looks up and stores subassemblies by their SubassemblyId.
 */
public interface SubassemblyStorage extends Function<SubassemblyId, Subassembly> {

    /**
     *  Returns the requested subassembly data.
     */
    public Subassembly get( SubassemblyId id );

    /**
     * Reports whether the id resolves to stored data.
     */
    public boolean exists( SubassemblyId id );

    /**
     * Returns the id under which the subassembly was stored.
     */
    public SubassemblyId store( Subassembly subassembly );

    /**
     * Gives the storage the Function form, for use wherever a lookup function is expected.
     */
    @Override
    public Subassembly apply( SubassemblyId id );
}
