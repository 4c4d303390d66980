// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

import com.google.common.base.MoreObjects;

/**
 *  Builds component filters: field equality, and/or of other filters.
 */
public class Filters {

    /**
     *  Passes components whose declared field of that name equals the value
     *  (Objects.equals on the boxed field value).
     */
    public static <T extends EntityComponent> ComponentFilter<T> fieldEquals( Class<T> type, String field, Object value ) {
        return new FieldEquals<>(type, findField(type, field), value);
    }

    /**
     *  Passes components that pass all of the filters; no filters pass everything.
     */
    @SafeVarargs
    public static <T extends EntityComponent> ComponentFilter<T> and( Class<T> type, ComponentFilter<? extends T>... filters ) {
        return new Compound<>(type, true, filters);
    }

    /**
     *  Passes components that pass any of the filters; no filters pass nothing.
     */
    @SafeVarargs
    public static <T extends EntityComponent> ComponentFilter<T> or( Class<T> type, ComponentFilter<? extends T>... filters ) {
        return new Compound<>(type, false, filters);
    }

    /**
     * This stub also looks for the field in superclasses; Zay-ES's field filter reads only the
     * component type's own declared field.
     */
    private static Field findField( Class<?> type, String name ) {
        for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch( NoSuchFieldException e ) {
                // Try the superclass
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + type);
    }

    private static class FieldEquals<T extends EntityComponent> implements ComponentFilter<T> {
        private final Class<T> type;
        private final Field field;
        private final Object value;

        public FieldEquals( Class<T> type, Field field, Object value ) {
            this.type = type;
            this.field = field;
            this.value = value;
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            try {
                return Objects.equals(field.get(c), value);
            } catch( IllegalAccessException e ) {
                throw new RuntimeException("Error reading field:" + field, e);
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("type", type.getSimpleName())
                    .add("field", field.getName())
                    .add("value", value)
                    .toString();
        }
    }

    private static class Compound<T extends EntityComponent> implements ComponentFilter<T> {
        private final Class<T> type;
        private final boolean and;
        private final ComponentFilter<? extends T>[] filters;

        public Compound( Class<T> type, boolean and, ComponentFilter<? extends T>[] filters ) {
            this.type = type;
            this.and = and;
            this.filters = filters.clone();
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            for( ComponentFilter<? extends T> f : filters ) {
                if( f.evaluate(c) != and ) {
                    return !and;
                }
            }
            return and;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(and ? "And" : "Or")
                    .add("type", type.getSimpleName())
                    .add("filters", Arrays.asList(filters))
                    .toString();
        }
    }
}
