// Stand-in for the threading library: written from this project's calls.
package com.simsilica.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs an IterationProcessor on a thread of its own. iterate() asks
 *  for one more iteration; requests made while an iteration is running
 *  or already pending fold into a single one, so a caller can ask every
 *  frame without piling up work.
 */
public class IterationProcessorThread {

    static Logger log = LoggerFactory.getLogger(IterationProcessorThread.class);

    private final IterationProcessor processor;
    private final Thread thread;
    private final Object lock = new Object();
    private boolean pending;
    private boolean closing;

    public IterationProcessorThread( String name, IterationProcessor processor, boolean daemon ) {
        this.processor = processor;
        this.thread = new Thread(this::run, name);
        thread.setDaemon(daemon);
    }

    /**
     *  Starts the thread, which calls onStart and then waits for
     *  iteration requests.
     */
    public void start() {
        thread.start();
    }

    public void iterate() {
        synchronized( lock ) {
            pending = true;
            lock.notifyAll();
        }
    }

    /**
     *  Ends the thread after the running iteration, if any, and waits
     *  until onStop has run.
     */
    public void close() {
        synchronized( lock ) {
            closing = true;
            lock.notifyAll();
        }
        if( Thread.currentThread() != thread ) {
            try {
                thread.join();
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean waitForWork() throws InterruptedException {
        synchronized( lock ) {
            while( !pending && !closing ) {
                lock.wait();
            }
            pending = false;
            return !closing;
        }
    }

    private void run() {
        try {
            processor.onStart();
            try {
                while( waitForWork() ) {
                    processor.onIterate();
                }
            } finally {
                processor.onStop();
            }
        } catch( InterruptedException e ) {
            log.warn(thread.getName() + " interrupted");
        } catch( RuntimeException e ) {
            log.error("Error in " + thread.getName(), e);
        }
    }
}
