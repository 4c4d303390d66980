// Stand-in for the mod library: written from this project's calls.
package com.simsilica.mod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Loads mod definitions from JSON class path resources and keeps the global
 * bindings that mod scripts see. A missing resource is logged and skipped; a
 * resource that is not valid JSON is an error.
 *
 * A mod may define object types and their actions as Groovy source:
 * <pre>
 * { "defaultType": { "actions": { "name": "groovy source", ... } },
 *   "objectTypes": { "TypeName": { "actions": { "name": "groovy source", ... } }, ... } }
 * </pre>
 * Actions of the same type from several mods are merged; a later mod replaces
 * an action of the same name.
 */
public class ModManager {

    static Logger log = LoggerFactory.getLogger(ModManager.class);

    private final Map<String, JsonElement> mods = new LinkedHashMap<>();
    private final Map<String, Object> globalBindings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> objectTypes = new LinkedHashMap<>();
    private final Map<String, String> defaultActions = new LinkedHashMap<>();

    public ModManager() {
    }

    public synchronized void loadFromResource( String resource ) {
        try( InputStream in = ModManager.class.getResourceAsStream(resource) ) {
            if( in == null ) {
                log.warn("Mod resource not found:" + resource);
                return;
            }
            try( Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8) ) {
                JsonElement json = JsonParser.parseReader(reader);
                mods.put(resource, json);
                if( json.isJsonObject() ) {
                    readObjectTypes(json.getAsJsonObject());
                }
                log.info("Loaded mod:" + resource);
            }
        } catch( IOException | RuntimeException e ) {
            throw new RuntimeException("Error loading mod resource:" + resource, e);
        }
    }

    public void setGlobalBinding( String name, Object value ) {
        globalBindings.put(name, value);
    }

    /**
     * The live bindings, so that bindings set later are seen too.
     */
    public Map<String, Object> getGlobalBindings() {
        return Collections.unmodifiableMap(globalBindings);
    }

    /**
     * Type name to (action name to Groovy source), in load order.
     */
    public synchronized Map<String, Map<String, String>> getObjectTypes() {
        return Collections.unmodifiableMap(objectTypes);
    }

    /**
     * The actions of the default type (action name to Groovy source).
     */
    public synchronized Map<String, String> getDefaultActions() {
        return Collections.unmodifiableMap(defaultActions);
    }

    private void readObjectTypes( JsonObject mod ) {
        if( mod.has("defaultType") ) {
            readActions(mod.getAsJsonObject("defaultType"), defaultActions);
        }
        if( mod.has("objectTypes") ) {
            for( Map.Entry<String, JsonElement> e : mod.getAsJsonObject("objectTypes").entrySet() ) {
                Map<String, String> actions = objectTypes.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
                readActions(e.getValue().getAsJsonObject(), actions);
            }
        }
    }

    private void readActions( JsonObject type, Map<String, String> actions ) {
        if( !type.has("actions") ) {
            return;
        }
        for( Map.Entry<String, JsonElement> e : type.getAsJsonObject("actions").entrySet() ) {
            actions.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
