/*
 * Builds objects from maps of string values by reflection. Each map key names a property, which is
 * set through a setter with one String argument or, failing that, a field of the same name.
 * Reflection data for each class is held in a Guava LoadingCache of TypeInfo. A TypeInfo holds the
 * no-argument constructor and fills a name-to-Setter index lazily. toObject creates an instance
 * and applies each entry in the map's iteration order. An unknown key throws
 * IllegalArgumentException partway through, and the partly filled object is dropped.
 */
package zenratia.text;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Quick Map-to-POJO utilities.
 */
public class MapUtils {
 
    static Logger log = LoggerFactory.getLogger(MapUtils.class);

    /**
     * Holds one TypeInfo per class; the builder sets no eviction, so entries stay for the life of
     * the process.
     */
    private static LoadingCache<Class, TypeInfo> cache 
            = CacheBuilder.newBuilder().build(new CacheLoader<Class,TypeInfo>() {
                @Override
                public TypeInfo load(Class type) {
                    return new TypeInfo(type);
                }
            });
        
    /**
     *  Converts a Map of string fields for a single object to
     *  an instance of the given type.
     *  The object must have a no argument constructor.
     *  Mapping is done... attempting setter method and then
     *  field, failing on no match.
     */
    public static <T> T toObject( Map<String, String> map, Class<T> type ) {
     
        // getUnchecked wraps the IllegalArgumentException thrown for a class without a no-arg
        // constructor in Guava's UncheckedExecutionException.
        TypeInfo info = cache.getUnchecked(type);
        
        T result = type.cast(info.create());
        for( Map.Entry<String, String> e : map.entrySet() ) {
            info.set(result, e.getKey(), e.getValue());   
        }
        return result;
    }
    
    /**
     * Converts in the collection's iteration order; the first map that fails aborts the whole
     * list.
     */
    public static <T> List<T> toObjects( Collection<Map<String,String>> maps, Class<T> type ) {
        List<T> results = new ArrayList<>();
        for( Map<String, String> map : maps ) {
            results.add(toObject(map, type));
        }
        return results;
    }
    
    /**
     * Example: "displayName" looks for setDisplayName(String), then for a field named displayName.
     * getDeclaredMethod and getDeclaredField see only members declared on the class itself, not
     * inherited ones, and the setter must take exactly one String. An empty name fails at
     * charAt(0).
     */
    protected static Setter findSetter( Class type, String name ) {
        try {
            String methodName = "set" 
                    + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method m = type.getDeclaredMethod(methodName, String.class);           
            return new MethodSetter(m);
        } catch( NoSuchMethodException e ) {
            if( log.isDebugEnabled() ) {
                log.debug("No setter method found for:" + name + " trying field.");
            }
        } 
        
        try {
            Field f = type.getDeclaredField(name);
            return new FieldSetter(f);
        } catch( NoSuchFieldException e ) {
            throw new IllegalArgumentException("No setter or field for:" + name, e);
        }
    }
    
    private interface Setter {
        public void set( Object target, String value );
    }
    
    private static class FieldSetter implements Setter {
        private Field field;
        public FieldSetter( Field field ) {
            this.field = field;
            field.setAccessible(true);
        }
        
        @Override
        public void set( Object target, String value ) {
            try {
                // Assigns the raw String, so the field's type must accept a String or Field.set
                // throws IllegalArgumentException.
                field.set(target, value);
            } catch( IllegalAccessException e ){
                throw new RuntimeException("Error setting:" + field, e);
            }
        }
    }
    
    private static class MethodSetter implements Setter {
        private Method method;
        public MethodSetter( Method method ) {
            this.method = method;
            method.setAccessible(true);
        }
        
        @Override
        public void set( Object target, String value ) {
            try {
                // An exception thrown inside the setter arrives wrapped in
                // InvocationTargetException and is wrapped again here.
                method.invoke(target, value);
            } catch( IllegalAccessException | InvocationTargetException e ){
                throw new RuntimeException("Error calling:" + method, e);
            }
        }
    }
    
    private static class TypeInfo {
        private Class type;
        private Constructor ctor;
        /**
         * Guards setterIndex, a plain HashMap, so several threads can share one cached TypeInfo.
         */
        private ReentrantReadWriteLock updateLock = new ReentrantReadWriteLock();
        private Map<String, Setter> setterIndex = new HashMap<>();
        
        public TypeInfo( Class type ) {
            this.type = type;
            try {
                ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
            } catch( NoSuchMethodException e ) {
                throw new IllegalArgumentException("Type has no no-arg constructor:" + type, e);
            }
        }
        
        public Object create() {
            try {
                return ctor.newInstance();
            } catch( InstantiationException | IllegalAccessException | InvocationTargetException e ) {
                throw new RuntimeException("Error instantiating:" + type + " using:" + ctor, e);
            }
        }
        
        public void set( Object target, String field, String value ) {
            Setter setter = setterForName(field);
            setter.set(target, value);
        }
        
        protected Setter setterForName( String name ) {
            // Fast path under the read lock for names that are already resolved.
            updateLock.readLock().lock();
            try {
                Setter result = setterIndex.get(name);
                if( result != null ) {
                    return result;
                }
            } finally {
                updateLock.readLock().unlock();
            }
            
            // Else we need to lock and create a new one
            updateLock.writeLock().lock();
            try {
                // Check again in case something changed before we got in
                Setter result = setterIndex.get(name);
                if( result != null ) {
                    return result;
                }
                
                // Else create a new one
                result = MapUtils.findSetter(type, name);
                setterIndex.put(name, result);
                return result;
            } finally {
                updateLock.writeLock().unlock();            
            }
        }
    }
}
