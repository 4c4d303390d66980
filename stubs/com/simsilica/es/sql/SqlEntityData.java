// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es.sql;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.PersistentEntityData;

/**
 *  In-memory entity data that also keeps its persistent components, the
 *  next entity id and the string index in an HSQLDB file database in the
 *  given folder. Persistent components are those implementing
 *  PersistentComponent and the types passed to markPersistentType(). They
 *  are written through on every change as JSON under their class name and
 *  loaded again when the database is opened.
 */
public class SqlEntityData extends DefaultEntityData implements PersistentEntityData {

    static Logger log = LoggerFactory.getLogger(SqlEntityData.class);

    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().disableHtmlEscaping().create();
    private final Set<Class<?>> persistentTypes = ConcurrentHashMap.newKeySet();
    private final Connection conn;
    private final PreparedStatement insertComponent;
    private final PreparedStatement deleteComponent;
    private final PreparedStatement updateNextId;
    private final PreparedStatement insertString;

    /**
     *  Opens or creates the database "entity_db" in dir.
     *
     *  @param writeDelayMillis how long HSQLDB may wait before it syncs its log to disk.
     *  @param maxStringSize the longest string the string index can store.
     */
    public SqlEntityData( File dir, long writeDelayMillis, int maxStringSize ) throws SQLException {
        dir.mkdirs();
        String url = "jdbc:hsqldb:file:" + new File(dir, "entity_db").getAbsolutePath();
        Properties props = new Properties();
        props.setProperty("user", "SA");
        props.setProperty("password", "");
        props.setProperty("hsqldb.write_delay_millis", String.valueOf(writeDelayMillis));
        this.conn = connect(url, props);
        try {
            try( Statement st = conn.createStatement() ) {
                // This stub keeps every persistent component as one JSON text row in a single
                // shared table. The library's SqlEntityData instead gives each component type its
                // own table, with a column for each field.
                st.execute("CREATE TABLE IF NOT EXISTS COMPONENTS ("
                         + " ENTITY_ID BIGINT NOT NULL,"
                         + " COMPONENT_TYPE VARCHAR(1024) NOT NULL,"
                         + " COMPONENT_DATA LONGVARCHAR NOT NULL,"
                         + " PRIMARY KEY (ENTITY_ID, COMPONENT_TYPE))");
                st.execute("CREATE TABLE IF NOT EXISTS STRINGS ("
                         + " STRING_ID INTEGER NOT NULL PRIMARY KEY,"
                         + " STRING_VALUE VARCHAR(" + maxStringSize + ") NOT NULL)");
                st.execute("CREATE TABLE IF NOT EXISTS ENTITY_IDS (NEXT_ID BIGINT NOT NULL)");
            }
            load();
            this.insertComponent = conn.prepareStatement(
                    "INSERT INTO COMPONENTS (ENTITY_ID, COMPONENT_TYPE, COMPONENT_DATA) VALUES (?, ?, ?)");
            this.deleteComponent = conn.prepareStatement(
                    "DELETE FROM COMPONENTS WHERE ENTITY_ID = ? AND COMPONENT_TYPE = ?");
            this.updateNextId = conn.prepareStatement(
                    "UPDATE ENTITY_IDS SET NEXT_ID = ? WHERE NEXT_ID < ?");
            this.insertString = conn.prepareStatement(
                    "INSERT INTO STRINGS (STRING_ID, STRING_VALUE) VALUES (?, ?)");
        } catch( SQLException | RuntimeException e ) {
            conn.close();
            throw e;
        }
    }

    /**
     *  A failure is given without its causes (they are kept as suppressed),
     *  so that the root cause carries the message, for example the
     *  "Database lock acquisition failure" of a database in use.
     */
    private static Connection connect( String url, Properties props ) throws SQLException {
        try {
            return DriverManager.getConnection(url, props);
        } catch( SQLException e ) {
            SQLException result = new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode());
            result.addSuppressed(e);
            throw result;
        }
    }

    private void load() throws SQLException {
        int count = 0;
        try( Statement st = conn.createStatement() ) {
            try( ResultSet rs = st.executeQuery("SELECT NEXT_ID FROM ENTITY_IDS") ) {
                if( rs.next() ) {
                    restoreNextEntityId(rs.getLong(1));
                } else {
                    try( PreparedStatement ps = conn.prepareStatement("INSERT INTO ENTITY_IDS (NEXT_ID) VALUES (?)") ) {
                        ps.setLong(1, 1L);
                        ps.executeUpdate();
                    }
                }
            }
            try( ResultSet rs = st.executeQuery("SELECT STRING_ID, STRING_VALUE FROM STRINGS") ) {
                while( rs.next() ) {
                    restoreString(rs.getInt(1), rs.getString(2));
                }
            }
            try( ResultSet rs = st.executeQuery("SELECT ENTITY_ID, COMPONENT_TYPE, COMPONENT_DATA FROM COMPONENTS") ) {
                while( rs.next() ) {
                    long id = rs.getLong(1);
                    String typeName = rs.getString(2);
                    Class<?> type;
                    try {
                        type = Class.forName(typeName);
                    } catch( ClassNotFoundException e ) {
                        log.warn("Skipping stored component of unknown type:" + typeName + " entity:" + id);
                        continue;
                    }
                    EntityComponent c = (EntityComponent)gson.fromJson(rs.getString(3), type);
                    restoreComponent(new EntityId(id), c);
                    // Ids of stored entities are never handed out again
                    restoreNextEntityId(id + 1);
                    count++;
                }
            }
        }
        log.info("Loaded " + count + " stored components");
    }

    @Override
    public void markPersistentType( Class<? extends EntityComponent> type ) {
        persistentTypes.add(type);
    }

    protected boolean isPersistent( Class<?> type ) {
        return PersistentComponent.class.isAssignableFrom(type) || persistentTypes.contains(type);
    }

    @Override
    protected void entityCreated( long id ) {
        try {
            updateNextId.setLong(1, id + 1);
            updateNextId.setLong(2, id + 1);
            updateNextId.executeUpdate();
        } catch( SQLException e ) {
            throw new RuntimeException("Error storing entity id:" + id, e);
        }
    }

    @Override
    protected void componentChanged( EntityId entityId, Class<? extends EntityComponent> type, EntityComponent component ) {
        if( !isPersistent(type) ) {
            return;
        }
        try {
            deleteComponent.setLong(1, entityId.getId());
            deleteComponent.setString(2, type.getName());
            deleteComponent.executeUpdate();
            if( component != null ) {
                insertComponent.setLong(1, entityId.getId());
                insertComponent.setString(2, type.getName());
                insertComponent.setString(3, gson.toJson(component));
                insertComponent.executeUpdate();
            }
        } catch( SQLException e ) {
            throw new RuntimeException("Error storing component:" + component + " of:" + entityId, e);
        }
    }

    @Override
    protected void stringAdded( int id, String s ) {
        try {
            insertString.setInt(1, id);
            insertString.setString(2, s);
            insertString.executeUpdate();
        } catch( SQLException e ) {
            throw new RuntimeException("Error storing string:" + s, e);
        }
    }

    /**
     *  Shuts the database down, writing everything to disk.
     */
    @Override
    public void close() {
        super.close();
        try {
            try( Statement st = conn.createStatement() ) {
                st.execute("SHUTDOWN");
            }
            conn.close();
        } catch( SQLException e ) {
            throw new RuntimeException("Error closing entity database", e);
        }
    }
}
