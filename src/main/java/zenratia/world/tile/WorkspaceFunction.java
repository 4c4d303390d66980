package zenratia.world.tile;

/**
 * One generation step run over the workspace of a sedectile that is being completed. An
 * implementation may also be a com.simsilica.mworld.tile.Initializer and/or AutoCloseable, which
 * the SedectileManager calls at its initialize and terminate.
 */
@FunctionalInterface
public interface WorkspaceFunction {

    /**
     * Offsets past the workspace radius make getSedectile throw.
     */
    public void accept( Workspace workspace );
}
