// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import com.google.common.base.MoreObjects;

/**
 * The change count of a piece of tile data: the count it was loaded with (-1 when it
 * was made new), the current count, and the count last saved.
 */
public class Version {

    private volatile int loadVersion = -1;
    private volatile int version;
    private volatile int savedVersion = -1;

    /**
     * The version read from disk, or -1 when the data was not loaded.
     */
    public int getLoadVersion() {
        return loadVersion;
    }

    public int getVersion() {
        return version;
    }

    public synchronized void markChanged() {
        version++;
    }

    /**
     * True when the data is new or changed since it was loaded or saved.
     */
    public boolean needsSave() {
        return version != savedVersion;
    }

    public synchronized void markLoaded( int loaded ) {
        loadVersion = loaded;
        version = loaded;
        savedVersion = loaded;
    }

    public synchronized void markSaved() {
        savedVersion = version;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("loadVersion", loadVersion)
                .add("version", version)
                .add("savedVersion", savedVersion)
                .toString();
    }
}
