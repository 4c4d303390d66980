/*
 * Wraps another ShapeFactory so that each distinct name, scale and mass request builds a shape
 * once, and repeat requests get the cached instance. The public createShape wraps its arguments in
 * a ShapeKey and asks a Guava LoadingCache. On a miss the cache calls the protected
 * createShape(ShapeKey), which forwards to the delegate. Cache limits come from a CacheBuilder
 * spec string, maximumSize=1000 by default.
 */
package zenratia.shape;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mphys.AbstractShape;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Caches shapes per name, scale, and mass.
 *
 */
public class ShapeCache<T extends AbstractShape> implements ShapeFactory<T> {

    static Logger log = LoggerFactory.getLogger(ShapeCache.class);
    
    private final LoadingCache<ShapeKey, T> cache;
    private final ShapeFactory<T> delegate;
    
    public ShapeCache( ShapeFactory<T> delegate ) {
        this(delegate, "maximumSize=1000");
    }
    
    public ShapeCache( ShapeFactory<T> delegate, String cacheSpec ) {
        this.delegate = delegate;
        // cacheSpec follows Guava's CacheBuilderSpec syntax, and a malformed spec makes
        // CacheBuilder.from throw IllegalArgumentException here.
        this.cache = CacheBuilder.from(cacheSpec)
                                 .build(new CacheLoader<ShapeKey, T>() { 
                                                 public T load( ShapeKey key ) {
                                                     return createShape(key);
                                                 }
                                            });
    }

    @Override
    public T createShape( String name, double scale, Mass mass ) {
        return cache.getUnchecked(new ShapeKey(name, scale, mass));
    }

    /**
     * Called by the cache loader only on a miss; subclasses can override it to change how missing
     * shapes are built.
     */
    protected T createShape( ShapeKey key ) {
        return delegate.createShape(key.name, key.scale, key.mass);
    }


    /**
     * Cache key in which name and mass match by Objects.equals, so nulls are allowed, and scales
     * match when within 0.000001.
     */
    protected static class ShapeKey {
        private String name;
        private double scale;
        private Mass mass;
        
        public ShapeKey( String name, double scale, Mass mass ) {
            this.name = name;
            this.scale = scale;
            this.mass = mass;
        }

        @Override
        public boolean equals( Object o ) {
            if( o == this ) return true;
            if( o == null || o.getClass() != getClass() ) return false;
            
            ShapeKey other = (ShapeKey)o;
            
            if( !Objects.equals(this.name, other.name) ) return false;
            if( !Objects.equals(this.mass, other.mass) ) return false;
            // For example, scales 1.0 and 1.0000005 differ by 5e-7 and count as equal, while 1.0
            // and 1.00001 do not.
            if( Math.abs(this.scale - other.scale) > 0.000001D ) return false;
            
            return true;
        } 
        
        @Override
        public int hashCode() {
            // The scale is left out because equals tolerates small differences in it.
            return Objects.hash(name, mass);
        }        
    }
}
