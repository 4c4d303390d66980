// Stand-in for the progress tracking library: written from this project's calls.
package com.simsilica.progress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Counts the steps of one job toward a maximum and logs each step,
 *  and on close the count reached and the time taken.
 */
public class ProgressTracker {

    static Logger log = LoggerFactory.getLogger(ProgressTracker.class);

    private final String name;
    private final long startNanos = System.nanoTime();
    private int max;
    private int count;

    ProgressTracker( String name ) {
        this.name = name;
        log.info(name + " started");
    }

    public synchronized void setMax( int max ) {
        this.max = max;
    }

    public synchronized void increment() {
        count++;
        if( max > 0 ) {
            log.info(String.format("%s %d/%d (%d%%)", name, count, max, count * 100 / max));
        } else {
            log.info(name + " " + count);
        }
    }

    /**
     *  Ends the tracking and logs the count reached. Every caller passes
     *  true; nothing here depends on the flag.
     */
    public synchronized void close( boolean remove ) {
        log.info(String.format("%s closed at %d/%d after %.03f ms", name, count, max,
                               (System.nanoTime() - startNanos) / 1000000.0));
    }
}
