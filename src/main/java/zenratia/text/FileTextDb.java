/*
 * Loads text from files under a root directory, read as UTF-8.
 */
package zenratia.text;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTextDb extends AbstractTextDb {
    
    static Logger log = LoggerFactory.getLogger(FileTextDb.class);
    private File root;
    
    public FileTextDb( File root ) {
        // A null root means the current working directory.
        this.root = root == null ? new File(".") : root;
    }

    @Override
    protected String load( String location ) {
        File f = new File(root, location);
        // A missing file returns null so AbstractTextDb can fall back from the country path to the
        // plain one; a file that exists but can't be read throws instead.
        if( !f.exists() ) {
            return null;
        }
        try {
            return Files.toString(f, StandardCharsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading:" + f, e);
        }
    }    
}
