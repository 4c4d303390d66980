// Stand-in for the block engine library: written from this project's calls.
package com.simsilica.mblock.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a local data file up to date with a global version of the data: the local
 * file is read if there is one (else the global data is taken as it is), the global
 * data is merged in, and the file is written when that changed anything.
 */
public abstract class DataUpdater<T extends UpdateableData<T>> {

    static Logger log = LoggerFactory.getLogger(DataUpdater.class);

    private final File file;
    private T data;

    public DataUpdater( File file ) {
        this.file = file;
    }

    public abstract T read( InputStream in ) throws IOException;

    public abstract void write( T data, OutputStream out ) throws IOException;

    public boolean update( T global ) throws IOException {
        boolean changed;
        if( file.exists() ) {
            try( InputStream in = new BufferedInputStream(new FileInputStream(file)) ) {
                data = read(in);
            }
            changed = data.update(global);
        } else {
            log.info("Creating:" + file);
            data = global;
            changed = true;
        }
        if( changed ) {
            log.info("Writing:" + file);
            File parent = file.getAbsoluteFile().getParentFile();
            if( parent != null ) {
                parent.mkdirs();
            }
            try( OutputStream out = new BufferedOutputStream(new FileOutputStream(file)) ) {
                write(data, out);
            }
        }
        return changed;
    }

    public T getData() {
        return data;
    }
}
