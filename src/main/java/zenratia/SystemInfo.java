/*
 * Collects a build date, JVM and OS details and, when a rendering context is given, OpenGL driver
 * strings and renderer capabilities, then prints them as a plain-text report. A single shared
 * instance is created by initialize, which reads the build date and, for a non-null context, pulls
 * the GL strings into glInfo once. write later reads that cached map and also queries the
 * renderer's live capability set. initialize must run before getInstance returns anything but
 * null, and only the first call's context is ever used.
 */
package zenratia;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.jme3.renderer.Caps;
import com.jme3.renderer.Renderer;
import com.jme3.renderer.opengl.GL;
import com.jme3.system.JmeContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holder for system specific basic information that we
 *  sometimes write to a report file.  Graphics info is collected
 *  from the rendering context when one is available.
 */
public class SystemInfo {
    static Logger log = LoggerFactory.getLogger(SystemInfo.class);
 
    /**
     * Shared instance set by the first initialize call; stays null until then.
     */
    private static SystemInfo instance;
 
    /**
     * Whitelist of system property keys copied into the report; any property not named here is
     * only logged at info level by write, never written.
     */
    private static final Set<String> sysProps = new HashSet<>( Arrays.asList("java.runtime.name",
                                "java.vm.version",
                                "java.vm.vendor",
                                "java.vendor.url",
                                "java.vm.name",
                                "sun.java.launcher",
                                "sun.os.patch.level",
                                "java.vm.specification.name",
                                "java.runtime.version",
                                "java.awt.graphicsenv",
                                "os.arch",
                                "java.vm.specification.vendor",
                                "user.variant",
                                "os.name",
                                "org.lwjgl.librarypath",
                                "sun.jnu.encoding",
                                "sun.awt.enableExtraMouseButtons",
                                "java.specification.name",
                                "java.class.version",
                                "sun.management.compiler",
                                "os.version",
                                "java.specification.version",
                                "java.vm.specification.version",
                                "java.home",
                                "sun.arch.data.model",
                                "user.language",
                                "java.specification.vendor",
                                "net.java.games.input.librarypath",
                                "awt.toolkit",
                                "java.vm.info",
                                "java.version",
                                "java.ext.dirs",
                                "java.vendor",
                                "java.vendor.url.bug",
                                "sun.cpu.endian",
                                "sun.desktop") );
    private String buildDate;
    private JmeContext jmeContext;
    private GL gl;
    /**
     * Insertion-ordered so the report lists Vendor, Renderer, OpenGL Version, GLSL Version and
     * Profile in the order loadGlInfo adds them; stays empty when there is no context or the
     * lookup fails early.
     */
    private Map<String, String> glInfo = new LinkedHashMap<>();
 
    private SystemInfo( JmeContext jmeContext ) {
        this.jmeContext = jmeContext;
        try {
            // The build date comes from a classpath resource read as UTF-8; if it is missing or
            // unreadable the error is logged, buildDate stays null and the report prints it as
            // null.
            this.buildDate = Resources.toString(Resources.getResource("zenratia.build.date"), Charsets.UTF_8);
            log.info("Zenratia build date:" + buildDate);
        } catch( Exception e ) {
            log.error("Error reading zenratia.build.date", e);
        }

        if( jmeContext != null ) {
            loadGlInfo();
        }
    }
 
    public static SystemInfo initialize( JmeContext jmeContext ) {
        // Later calls return the existing instance and ignore their context argument, even a
        // non-null one after a first call made with null.
        if( instance == null ) {
            instance = new SystemInfo(jmeContext);
        }
        return instance;
    }
    
    public static SystemInfo getInstance() {
        return instance; 
    }
 
    public String getBuildDate() {
        return buildDate;
    } 
 
    public void write( File f ) {
        log.info("Writing system info to:" + f);
        try {
            // The whole report is built in memory first and the file is written in one step,
            // replacing any existing content; an IOException is logged rather than thrown, so
            // callers get no failure signal.
            StringWriter sOut = new StringWriter();
            PrintWriter out = new PrintWriter(sOut);
            try {
                write(out);
            } finally {            
                out.close();
            }
            Files.write(sOut.toString(), f, Charsets.UTF_8);
        } catch (IOException e) {
            log.error("Error writing system info:" + f, e);
        }
    } 
    
    public void write( PrintWriter out ) {
        
        out.println("Zenratia Build Date:" + buildDate);
        
        Runtime runtime = Runtime.getRuntime();
        out.println("CPUs:" + runtime.availableProcessors());
        out.println("Max heap:" + runtime.maxMemory());
    
        // Only the whitelisted system properties are written
        out.println("System properties:");
        for( Object s : System.getProperties().keySet() ) {
            if( sysProps.contains(s) ) {
                out.println("    " + s + ":" + System.getProperty((String)s));
            } else {
                log.info("skipping:" + s + ":" + System.getProperty((String)s));
            }
        }
        
        // The basic OpenGL info
        out.println("Open GL Info:");
        for( Map.Entry<String, String> e : glInfo.entrySet() ) {
            out.println("    " + e.getKey() + ":" + e.getValue());
        }

        // Now the renderer's capabilities
        if( jmeContext != null ) {
            out.println("Open GL Caps:");
            // Capabilities are read from the renderer at write time, unlike the GL strings cached
            // at construction.
            for( Caps caps : jmeContext.getRenderer().getCaps() ) {
                out.println("    " + caps);
            }
        }
    } 
    
    protected void loadGlInfo() {
        try {
            // Use reflection to get access to the renderer's GL wrapper
            Renderer renderer = jmeContext.getRenderer();
            // getDeclaredField only sees fields declared on the renderer's own runtime class, so a
            // renderer class without a field named gl ends in the catch below and leaves glInfo
            // empty.
            Field field = renderer.getClass().getDeclaredField("gl");
            log.info("field:" + field);
            field.setAccessible(true);
            gl = (GL)field.get(renderer);
            log.info("gl:" + gl);
                        
            EnumSet<Caps> caps = renderer.getCaps();
 
            // And now we can pull strings..
            glInfo.put("Vendor", gl.glGetString(GL.GL_VENDOR));
            glInfo.put("Renderer", gl.glGetString(GL.GL_RENDERER));
            glInfo.put("OpenGL Version", gl.glGetString(GL.GL_VERSION));
            glInfo.put("GLSL Version", gl.glGetString(GL.GL_SHADING_LANGUAGE_VERSION));                        
            // Profile comes from the renderer's capability set rather than a GL query: Core if
            // CoreProfile is present, otherwise Compatibility.
            glInfo.put("Profile", (caps.contains(Caps.CoreProfile) ? "Core" : "Compatibility"));
                        
        } catch( Exception e ) {
            // A failure part way keeps the entries already put, so the report can list some GL
            // strings but not others.
            log.error("Error retrieving GL info", e);
        }
    }    
}
