// Stand-in for the progress tracking library: written from this project's calls.
package com.simsilica.progress;

/**
 *  Opens progress trackers for long-running jobs.
 */
public class ProgressTrackers {

    private ProgressTrackers() {
    }

    public static ProgressTracker openTracker( String name ) {
        return new ProgressTracker(name);
    }
}
