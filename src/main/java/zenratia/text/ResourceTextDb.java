/*
 * Loads UTF-8 text from classpath resources under a root path.
 */
package zenratia.text;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceTextDb extends AbstractTextDb {
    
    static Logger log = LoggerFactory.getLogger(ResourceTextDb.class);
    private String root;
    
    public ResourceTextDb( String root ) {
        this.root = root == null ? "" : root;
    }

    @Override
    protected String load( String location ) {
        // The first try treats root as an absolute classpath path. The second try drops the
        // leading slash, which Class.getResource resolves relative to the package of this object's
        // class.
        URL u = getClass().getResource( "/" + root + "/" + location);
        log.info("Try 1:" + u);
        if( u == null ) {
            u = getClass().getResource(root + "/" + location);
            log.info("Try 2:" + u);
        }
        // Returns null when neither lookup finds the resource, which lets AbstractTextDb fall
        // back; each attempt is logged at info level.
        if( u == null ) {
            return null;
        }
        try {
            return Resources.toString(u, StandardCharsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException("Error loading resource:" + u, e);
        }
    }    
    
}
