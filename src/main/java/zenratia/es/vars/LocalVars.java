/*
 * Gives per-entity access to named int and string variables stored as IntVariable and
 * StringVariable components in an EntityData. get returns a shared instance per entity and
 * EntityData from a cache; storeInt and storeString register the name in the string table and find
 * or create the variable's entity, while loadInt and loadString look the name up without
 * registering it and fall back to a default.
 */
package zenratia.es.vars;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A nice P.O.J.O. API that can be used with short-lived classes
 *  to access local vars without having to specify the parent EntityId
 *  every time.  All setting goes through the EntityData.
 */
public class LocalVars {
    static Logger log = LoggerFactory.getLogger(LocalVars.class);
 
    /**
     * Values are held weakly, so an instance no caller still references may be collected, and a
     * later get with the same key then builds a new one.
     */
    private static LoadingCache<InstanceKey, LocalVars> instances = CacheBuilder.newBuilder().weakValues()
        .build(new CacheLoader<InstanceKey, LocalVars>() {
            @Override
            public LocalVars load(InstanceKey key) {
                return new LocalVars(key.entityId, key.ed);        
            }
        });
    
    private EntityId entityId;
    private EntityData ed;  
  
    protected LocalVars( EntityId entityId, EntityData ed ) {
        this.entityId = entityId;
        this.ed = ed;
    }

    public static LocalVars get( EntityId entityId, EntityData ed ) {
        return instances.getUnchecked(new InstanceKey(entityId, ed));
    }

    /**
     * componentType must declare fields named parent and nameId, as both variable classes do; the
     * result matches a variable of that type by parent and name id.
     */
    public static ComponentFilter filter( Class componentType, EntityId parent, int nameId ) {
        ComponentFilter parentFilter = Filters.fieldEquals(componentType, "parent", parent);
        ComponentFilter nameFilter = Filters.fieldEquals(componentType, "nameId", nameId);
        return Filters.and(componentType, parentFilter, nameFilter);
    }

    protected void store( int nameId, EntityComponent value ) {            
        ComponentFilter filter = filter( value.getClass(), entityId, nameId );
        // Locking this instance makes find-then-create one step, so two stores of the same name
        // through this instance cannot both miss and create two entities.
        synchronized(this) {
            EntityId varId = ed.findEntity(filter, value.getClass());
            if( varId == null ) {
                varId = ed.createEntity();
            }
            ed.setComponent( varId, value );
        }
    }
 
    protected EntityId findEntity( String name, Class componentType ) {
        // Passing false looks the name up without adding it; a name never stored gives a negative
        // id, and the null return tells loaders to use their default.
        int nameId = ed.getStrings().getStringId(name, false);
        if( nameId < 0 ) {
            return null;
        }
        ComponentFilter filter = filter( componentType, entityId, nameId );
        return ed.findEntity(filter, componentType);
    }

    public void storeInt( String name, int value ) {            
        // Passing true adds the name to the string table if absent, giving the same id that
        // findEntity later looks up.
        int nameId = ed.getStrings().getStringId(name, true);
        store( nameId, new IntVariable(entityId, nameId, value) );
    }
    
    public int loadInt( String name, int defaultValue ) {
        EntityId varId = findEntity(name, IntVariable.class);
        if( varId == null ) {
            return defaultValue;
        }
        
        return ed.getComponent(varId, IntVariable.class).getValue();
    }

    public void storeString( String name, String value ) {            
        int nameId = ed.getStrings().getStringId(name, true);
        store( nameId, new StringVariable(entityId, nameId, value) );
    }
    
    public String loadString( String name, String defaultValue ) {
        EntityId varId = findEntity(name, StringVariable.class);
        if( varId == null ) {
            return defaultValue;
        }
        
        return ed.getComponent(varId, StringVariable.class).getValue();
    }

    private static class InstanceKey {
        private EntityId entityId;
        private EntityData ed;
        
        public InstanceKey( EntityId entityId, EntityData ed ) {
            this.entityId = entityId;       
            this.ed = ed;
        }
        
        @Override
        public boolean equals( Object o ) {
            if( o == this ) return true;
            if( o == null || o.getClass() != getClass() ) return false;            
            InstanceKey other = (InstanceKey)o;
            // EntityData is compared by identity while the entity id uses equals; hashCode uses
            // the entity id alone, which stays consistent because equal keys share that id.
            if( other.ed != this.ed ) return false;
            if( !Objects.equals(other.entityId, this.entityId) ) return false;
            return true;
        }
      
        @Override
        public int hashCode() {
            return entityId.hashCode();
        }
    }    
}
