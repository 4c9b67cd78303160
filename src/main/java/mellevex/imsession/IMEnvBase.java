package mellevex.imsession;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to the product's environment file: NAME=value lines, '#' starts a comment line. The file
 * is named by the system property mellevex.env, else conf/mellevex.env in the working directory.
 * It is read once; names it lacks fall back to the process environment.
 */

public class IMEnvBase {

    public static final String ENV_FILE_PROPERTY = "mellevex.env";
    public static final String DEFAULT_ENV_FILE = "conf/mellevex.env";

    private static Map<String,String> s_env = null;

    /**
     * The value of name in the environment file, else System.getenv(name); null if neither has it.
     * An empty value in the file ("NAME=") counts as present.
     */
    public static String getEnv( String name ) {
        // A null name returns null without reading the file.
        if( name == null )
            return null;
        String value = getEnvFile().get( name );
        if( value != null )
            return value;
        return System.getenv( name );
    }

    /**
     * Synchronized so that concurrent first calls read the file only once. The map is never read
     * again, so edits to the file take effect only after a restart.
     */
    private static synchronized Map<String,String> getEnvFile() {
        if( s_env == null )
            s_env = readEnvFile( System.getProperty( ENV_FILE_PROPERTY, DEFAULT_ENV_FILE ) );
        return s_env;
    }

    // A missing or unreadable file gives an empty map, so every name falls back to System.getenv.
    private static Map<String,String> readEnvFile( String fileName ) {
        Map<String,String> env = new HashMap<String,String>();
        try( BufferedReader br = new BufferedReader(
                new InputStreamReader( new FileInputStream( fileName ), StandardCharsets.UTF_8 ) ) ) {
            String line;
            while( ( line = br.readLine() ) != null ) {
                line = line.trim();
                // Lines are trimmed first, so only a '#' at the start of the text makes a comment
                // line. A '#' later in the line is part of the value.
                if( line.length() == 0 || line.startsWith( "#" ) )
                    continue;
                int eq = line.indexOf( '=' );
                // Skips lines without '=' and lines that start with '=', which have an empty name.
                if( eq <= 0 )
                    continue;
                // The split is at the first '=', so "A=b=c" gives A the value "b=c". Quotes around
                // the value are kept.
                env.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ).trim() );
            }
        } catch( IOException e ) {
            System.err.println( "IMEnvBase: cannot read environment file " + fileName + ": " + e.getMessage() );
        }
        return env;
    }
}
