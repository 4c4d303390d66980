// Stand-in for the account library: written from this project's calls.
package com.simsilica.account;

/**
 *  A signed-in user's account: a bag of named properties.
 */
public interface Account {

    public void setProperty( String name, Object value );
}
