// Stand-in for the event bus library: written from this project's calls.
package com.simsilica.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Delivers events to listeners, synchronously on the publishing thread.
 *  For each event type a listener gets the event through its method named
 *  like the type (any access, found up the class chain) that takes the
 *  event as its one argument. A failing handler is logged.
 */
public class EventBus {

    static Logger log = LoggerFactory.getLogger(EventBus.class);

    private static final Map<EventType<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    private EventBus() {
    }

    public static void addListener( Object listener, EventType<?>... types ) {
        for( EventType<?> type : types ) {
            Method m = findMethod(listener.getClass(), type);
            handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(new Handler(listener, m));
        }
    }

    public static void removeListener( Object listener, EventType<?>... types ) {
        for( EventType<?> type : types ) {
            List<Handler> list = handlers.get(type);
            if( list != null ) {
                list.removeIf(h -> h.listener == listener);
            }
        }
    }

    public static <E> void publish( EventType<E> type, E event ) {
        List<Handler> list = handlers.get(type);
        if( list == null ) {
            return;
        }
        for( Handler h : list ) {
            try {
                h.method.invoke(h.listener, event);
            } catch( InvocationTargetException e ) {
                log.error("Error delivering " + type.getName() + " event:" + event + " to:" + h.listener, e.getCause());
            } catch( IllegalAccessException | RuntimeException e ) {
                log.error("Error delivering " + type.getName() + " event:" + event + " to:" + h.listener, e);
            }
        }
    }

    private static Method findMethod( Class<?> listenerClass, EventType<?> type ) {
        for( Class<?> c = listenerClass; c != null; c = c.getSuperclass() ) {
            for( Method m : c.getDeclaredMethods() ) {
                if( m.getName().equals(type.getName()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(type.getEventClass()) ) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("No method " + type.getName() + "(" + type.getEventClass().getSimpleName()
                                           + ") in " + listenerClass);
    }

    private static class Handler {
        private final Object listener;
        private final Method method;

        public Handler( Object listener, Method method ) {
            this.listener = listener;
            this.method = method;
        }
    }
}
