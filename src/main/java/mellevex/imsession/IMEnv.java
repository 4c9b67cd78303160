package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Environment-derived settings: config file locations, the database connection, config reads. */

public class IMEnv extends IMEnvBase {

    /**
     * Built once when the class loads, so a later change of CONF or ARCHIVE_VAR is not seen. An
     * unset name makes the path begin with "null".
     */
    public static final String GUI_CONF = getEnv( "CONF" ) + "/gui.cfg";
    public static final String ARCHIVE_CONF = getEnv( "ARCHIVE_VAR" ) + "/archive.cfg";

    private static final String JDBC_DRIVER = "org.mariadb.jdbc.Driver";

    static {
        // Registers the driver even where DriverManager cannot see it itself (web application
        // class loaders).
        try {
            Class.forName( JDBC_DRIVER );
        } catch( ClassNotFoundException e ) {
            System.err.println( "IMEnv: JDBC driver " + JDBC_DRIVER + " not found" );
        }
    }

    private static Connection s_db;

    /**
     * The one connection from the JDBC_URL, JDBC_USER and JDBC_PASSWORD settings, opened when there
     * is none yet or it is no longer valid. All threads share it: callers close their statements,
     * never the connection.
     */
    public static synchronized Connection getDB() throws SQLException {
        // isValid waits at most 10 seconds. A connection that fails the check is replaced, so
        // every caller gets a fresh one after a lost connection.
        if( s_db == null || !s_db.isValid( 10 ) )
            s_db = DriverManager.getConnection( getEnv( "JDBC_URL" ), getEnv( "JDBC_USER" ), getEnv( "JDBC_PASSWORD" ) );
        return s_db;
    }

    public static void debugLog( String message ) {
        Helper.DEBUG( message );
    }

    /** The value of key in the key="value" file, null when the file or key is missing. */
    public static String getConfigProperty( String file, String key ) {
        return getConfigProperty( file, key, null );
    }

    /** The value of key in the key="value" file, def when the file or key is missing. */
    public static String getConfigProperty( String file, String key, String def ) {
        IMProperties props = new IMProperties();
        props.recRead( file );
        return props.getProperty( key, def );
    }

    /** All values of the key="value" file, null when the file cannot be read. */
    public static IMProperties getConfigProperties( String file ) {
        // Checking first makes a missing or unreadable file give null instead of an empty property
        // set.
        File f = new File( file );
        if( !f.isFile() || !f.canRead() )
            return null;
        IMProperties props = new IMProperties();
        props.recRead( file );
        return props;
    }
}
