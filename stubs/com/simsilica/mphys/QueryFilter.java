// Stand-in for the physics library: written from this project's calls.
package com.simsilica.mphys;

import com.google.common.base.Predicate;

/**
 *  Selects what a query reports. The mask bits select the kinds of things:
 *  WORLD (world cells), STATIC (static bodies), ACTIVE (awake rigid bodies)
 *  and SLEEPING (sleepy rigid bodies). The optional predicates further
 *  select rigid bodies and static bodies.
 */
public class QueryFilter<K, S> {

    static final int WORLD = 0x01;
    static final int STATIC = 0x02;
    static final int ACTIVE = 0x04;
    static final int SLEEPING = 0x08;

    private final int mask;
    private final Predicate<RigidBody<K, S>> rigidFilter;
    private final Predicate<StaticBody<K, S>> staticFilter;

    public QueryFilter( int mask ) {
        this(mask, null, null);
    }

    public QueryFilter( int mask, Predicate<RigidBody<K, S>> rigidFilter, Predicate<StaticBody<K, S>> staticFilter ) {
        this.mask = mask;
        this.rigidFilter = rigidFilter;
        this.staticFilter = staticFilter;
    }

    public boolean acceptsWorld() {
        return (mask & WORLD) != 0;
    }

    @SuppressWarnings("unchecked")
    public boolean accepts( AbstractBody<K, S> body ) {
        if( body instanceof RigidBody ) {
            RigidBody<K, S> rb = (RigidBody<K, S>)body;
            int bit = rb.isSleepy() ? SLEEPING : ACTIVE;
            return (mask & bit) != 0 && (rigidFilter == null || rigidFilter.apply(rb));
        }
        return (mask & STATIC) != 0
            && (staticFilter == null || staticFilter.apply((StaticBody<K, S>)body));
    }
}
