// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

/**
 *  Receives contacts.
 */
public interface ContactListener<K, S> {

    public void newContact( Contact<K, S> contact );
}
