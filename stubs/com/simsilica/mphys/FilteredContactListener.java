// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

/**
 *  Gives each contact to the filter first and then, unless the filter
 *  disabled it, to the delegate.
 */
public class FilteredContactListener<K, S> implements ContactListener<K, S> {

    private final ContactListener<K, S> filter;
    private final ContactListener<K, S> delegate;

    public FilteredContactListener( ContactListener<K, S> filter, ContactListener<K, S> delegate ) {
        this.filter = filter;
        this.delegate = delegate;
    }

    public ContactListener<K, S> getDelegate() {
        return delegate;
    }

    @Override
    public void newContact( Contact<K, S> contact ) {
        filter.newContact(contact);
        if( !contact.isDisabled() && delegate != null ) {
            delegate.newContact(contact);
        }
    }
}
