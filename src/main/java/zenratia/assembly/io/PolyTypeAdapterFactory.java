package zenratia.assembly.io;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A gson TypeAdapterFactory that fills in the blanks when we have
 *  to serialize an interface.  For example if we're encoding 
 *  a List<Named> and not a List<NamedImplementation>.
 *  <p>
 *  In this case, the interface class is known.  We need 
 *  Gson to have the class name when it's time to re-serialize so
 *  we will add a private type field that is hidden from everything
 *  else by this adapter.
 */
public class PolyTypeAdapterFactory<T> implements TypeAdapterFactory {

    static Logger log = LoggerFactory.getLogger(PolyTypeAdapterFactory.class);

    /**
     *  Private hidden type field that we use to identify the concretion
     *  to deserialize.
     */ 
    public static final String TYPE_FIELD = "_className";
    
    private Class<T> baseType; 
     
    public PolyTypeAdapterFactory( Class<T> baseType ) {
        this.baseType = baseType;
    }
    
    /**
     * Returns a raw type, so assigning it to a typed variable needs no cast but skips generic
     * checks.
     */
    public static <T> PolyTypeAdapterFactory create( Class<T> baseType ) {
        return new PolyTypeAdapterFactory<>(baseType);        
    }
    
    /**
     *  Potentially overridden by subclasses to resolve the object
     *  after deserialization.
     */
    protected T resolve( T obj ) {
        return obj;
    }
    
    public <S> TypeAdapter<S> create( Gson gson, TypeToken<S> type ) {
        // Matches only the exact base type; requests for subclasses or other types return null so
        // Gson looks to other factories.
        if( baseType != type.getRawType() ) {
            return null;
        }
        return new SubtypeAdapter<>(gson);        
    }
    
    protected Class getSubtype( JsonElement typeElement ) {
        if( typeElement == null ) {
            throw new JsonParseException("No type element found for:" + baseType);
        }        
        String name = typeElement.getAsString();
        Class result;
        try { 
            // Passes false so the class is looked up without being initialized before the subtype
            // check.
            result = Class.forName(name, false, PolyTypeAdapterFactory.class.getClassLoader()); 
        } catch( ClassNotFoundException e ) {
            throw new JsonParseException("No class found for:" + name + ", element type:" + baseType);
        }
        // Rejects any named class outside the base type, so JSON cannot choose an unrelated class.
        if( !baseType.isAssignableFrom(result) ) {
            throw new JsonParseException("Class:" + name + " is not a subtype of:" + baseType);
        }
        return result;
    }
    
    /**
     * Must produce names that getSubtype can load again; an override of one usually needs the
     * matching override of the other.
     */
    protected String getSubtypeName( Class type ) {
        return type.getName();
    } 

    private class SubtypeAdapter<S> extends TypeAdapter<S> {
        private Gson gson;
        
        public SubtypeAdapter( Gson gson ) {
            this.gson = gson;
        }
 
        public S read( JsonReader in ) throws IOException {
            JsonElement tree = Streams.parse(in);
            if( tree.isJsonNull() ) {
                return null;
            }
            
            // The whole object is parsed into a tree first so the type field can be read wherever
            // it sits among the keys; a non-object value throws here.
            Class subtype = getSubtype(tree.getAsJsonObject().remove(TYPE_FIELD));
            // getDelegateAdapter skips this factory, so the concrete type is not handled by this
            // adapter again.
            TypeAdapter delegate = gson.getDelegateAdapter(PolyTypeAdapterFactory.this, TypeToken.get(subtype));
            if( delegate == null ) {
                throw new JsonParseException("No delegate type found for:" + subtype);
            }                    
            S result = (S)delegate.fromJsonTree(tree);
            result = (S)resolve((T)result);
            return result;
        }

        public void write( JsonWriter out, S value ) throws IOException {
            if( value == null ) {
                out.nullValue();
                return;
            }
 
            Class subtype = value.getClass(); 
            TypeAdapter delegate = gson.getDelegateAdapter(PolyTypeAdapterFactory.this, TypeToken.get(subtype));
            if( delegate == null ) {
                throw new JsonParseException("No delegate type found for:" + subtype);
            }                    
            String name = getSubtypeName(subtype);
            // The delegate output must be a JSON object for the type field to be added; a value
            // written as a primitive or array fails here.
            JsonObject jo = delegate.toJsonTree(value).getAsJsonObject();
            jo.addProperty(TYPE_FIELD, name);
            Streams.write(jo, out);     
        }        
    }   
}
