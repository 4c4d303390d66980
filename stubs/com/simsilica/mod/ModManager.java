// Stand-in for the mod library: written from this project's calls.
package com.simsilica.mod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Loads mod definitions from JSON class path resources and keeps the global
 * bindings that mod scripts see. A missing resource is logged and skipped; a
 * resource that is not valid JSON is an error.
 */
public class ModManager {

    static Logger log = LoggerFactory.getLogger(ModManager.class);

    private final Map<String, JsonElement> mods = new LinkedHashMap<>();
    private final Map<String, Object> globalBindings = new ConcurrentHashMap<>();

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
                log.info("Loaded mod:" + resource);
            }
        } catch( IOException | RuntimeException e ) {
            throw new RuntimeException("Error loading mod resource:" + resource, e);
        }
    }

    public void setGlobalBinding( String name, Object value ) {
        globalBindings.put(name, value);
    }
}
