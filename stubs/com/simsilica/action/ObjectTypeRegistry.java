// Stand-in for the action library: written from this project's calls.
package com.simsilica.action;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mod.ModManager;

/**
 *  The object types that the loaded mods define, with their actions compiled
 *  as Groovy scripts. An object's type comes from the type-name function
 *  given to the constructor (for an entity: the name in its ObjectTypeInfo);
 *  an object without a known type gets the default type. The default type is
 *  not among the iterated types, and is null when no mod defines one.
 */
public class ObjectTypeRegistry<A, K> implements Iterable<ObjectType<A, K>> {

    static Logger log = LoggerFactory.getLogger(ObjectTypeRegistry.class);

    private final Function<K, String> typeNames;
    private final Map<String, Object> globals;
    private final ObjectType<A, K> defaultType;
    private final Map<String, ObjectType<A, K>> types = new LinkedHashMap<>();

    /**
     * Compiles every action of the mods loaded so far; a script that does not
     * compile is an error.
     */
    public ObjectTypeRegistry( ModManager mods, Function<K, String> typeNames ) {
        this.typeNames = typeNames;
        this.globals = mods.getGlobalBindings();

        ScriptEngine engine = new ScriptEngineManager().getEngineByName("groovy");
        if( engine == null ) {
            throw new IllegalStateException("No groovy script engine found");
        }
        Compilable compiler = (Compilable)engine;

        Map<String, String> defaults = mods.getDefaultActions();
        this.defaultType = defaults.isEmpty() ? null
                : new ObjectType<>("default", compile(compiler, "default", defaults), null);
        for( Map.Entry<String, Map<String, String>> e : mods.getObjectTypes().entrySet() ) {
            String name = e.getKey();
            types.put(name, new ObjectType<>(name, compile(compiler, name, e.getValue()), defaultType));
        }
        log.info("Object types:" + types.keySet() + " default actions:" + defaults.keySet());
    }

    private static Map<String, CompiledScript> compile( Compilable compiler, String typeName,
                                                        Map<String, String> sources ) {
        Map<String, CompiledScript> result = new LinkedHashMap<>();
        for( Map.Entry<String, String> e : sources.entrySet() ) {
            try {
                result.put(e.getKey(), compiler.compile(e.getValue()));
            } catch( ScriptException ex ) {
                throw new RuntimeException("Error compiling action:" + e.getKey() + " of type:" + typeName, ex);
            }
        }
        return result;
    }

    /**
     * The named type, or null when no mod defines it.
     */
    public ObjectType<A, K> getType( String name ) {
        return types.get(name);
    }

    /**
     * The type of the object, or the default type when it has no known type.
     */
    public ObjectType<A, K> getType( K key ) {
        String name = key == null ? null : typeNames.apply(key);
        ObjectType<A, K> result = name == null ? null : types.get(name);
        return result != null ? result : defaultType;
    }

    public ObjectType<A, K> getDefaultType() {
        return defaultType;
    }

    /**
     * The object with its type, for running that type's actions on it.
     */
    public ActionContext<A, K> getContext( K key ) {
        return new ActionContext<>(key, getType(key));
    }

    /**
     * A new environment whose actions run for the activator.
     */
    public ActionEnvironment<A, K> createEnvironment( A activator ) {
        return new ActionEnvironment<>(this, activator);
    }

    Map<String, Object> getGlobals() {
        return globals;
    }

    @Override
    public Iterator<ObjectType<A, K>> iterator() {
        return Collections.unmodifiableCollection(types.values()).iterator();
    }
}
