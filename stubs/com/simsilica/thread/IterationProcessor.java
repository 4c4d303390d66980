// Stand-in for the threading library: written from this project's calls.
package com.simsilica.thread;

/**
 *  Work that an IterationProcessorThread runs on its own thread:
 *  onStart once, onIterate for each requested iteration, onStop once
 *  at the end.
 */
public interface IterationProcessor {

    public void onStart();

    public void onIterate();

    public void onStop();
}
