// Stand-in for the event bus library: written from this project's calls.
package com.simsilica.event;

import com.google.common.base.MoreObjects;

/**
 *  A named kind of event. Listeners receive events of this type through
 *  a method with the same name that takes the event as its one argument.
 */
public class EventType<E> {

    private final String name;
    private final Class<E> eventClass;

    private EventType( String name, Class<E> eventClass ) {
        this.name = name;
        this.eventClass = eventClass;
    }

    public static <E> EventType<E> create( String name, Class<E> eventClass ) {
        return new EventType<>(name, eventClass);
    }

    public String getName() {
        return name;
    }

    public Class<E> getEventClass() {
        return eventClass;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("eventClass", eventClass.getSimpleName())
                .toString();
    }
}
