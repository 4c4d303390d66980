package zenratia.world;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;

import java.io.File;

/**
 *  What is known about one world: its folder, name and seed, plus the values
 *  that are settled when it is first created (the world DB versions, the
 *  fractal hash, the spawn point and the world entity).  WorldLibrary saves it
 *  in the world folder.
 */
public class WorldInfo {

    // The folder is where the info was loaded from, so it is not saved in it.
    private transient File folder;

    private String name;
    private long seed;
    private String worldDbVersions;
    /**
     * Boxed so null can mean "not yet set"; Gson leaves null fields out of the saved file.
     */
    private Long fractalHash;
    private Vec3d spawnPoint;
    private Long worldEntity;

    /**
     * Used by Gson when loading. The folder then stays null until WorldLibrary.load sets it.
     */
    private WorldInfo() {
    }

    public WorldInfo( File folder, String name, long seed ) {
        this.folder = folder;
        this.name = name;
        this.seed = seed;
    }

    /**
     * Package-private because only WorldLibrary restores the transient folder after reading the
     * file.
     */
    void setFolder( File folder ) {
        this.folder = folder;
    }

    File getFolder() {
        return folder;
    }

    /**
     *  A file or directory in the world folder.
     */
    public File getFile( String fileName ) {
        // Needs the folder to be set. A loaded info only has it after WorldLibrary.load has run.
        return new File(folder, fileName);
    }

    public String getName() {
        return name;
    }

    public long getSeed() {
        return seed;
    }

    /**
     *  Null until a world was initialized with these versions.
     */
    public String getWorldDbVersions() {
        return worldDbVersions;
    }

    public void setWorldDbVersions( String worldDbVersions ) {
        this.worldDbVersions = worldDbVersions;
    }

    public Long getFractalHash() {
        return fractalHash;
    }

    public void setFractalHash( Long fractalHash ) {
        this.fractalHash = fractalHash;
    }

    /**
     *  Returns a copy, so callers may change it freely; null until a spawn
     *  point was found.
     */
    public Vec3d getSpawnPoint() {
        return spawnPoint == null ? null : spawnPoint.clone();
    }

    public void setSpawnPoint( Vec3d spawnPoint ) {
        // Keeps its own copy, so later changes to the caller's vector do not reach this info.
        this.spawnPoint = spawnPoint == null ? null : spawnPoint.clone();
    }

    /**
     *  The id of the world entity, null until it has been created.
     */
    public Long getWorldEntity() {
        return worldEntity;
    }

    /**
     * Takes a primitive, so once set the id cannot be put back to null through this setter.
     */
    public void setWorldEntity( long worldEntity ) {
        this.worldEntity = worldEntity;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("folder", folder)
                .add("name", name)
                .add("seed", seed)
                .add("worldDbVersions", worldDbVersions)
                .add("fractalHash", fractalHash)
                .add("spawnPoint", spawnPoint)
                .add("worldEntity", worldEntity)
                .toString();
    }
}
