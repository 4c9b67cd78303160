/*
 * Merges two property files into one view, and the first file's values take precedence. Each
 * lookup first calls checkAndLoad on both readers, then reads their current configurations.
 */
package mellevex.util;

import java.util.Properties;

/** a properties reader combining two property files; the first one takes precedence */

public final class DualPropsConfigReader {

    /**
     * Index 0 holds file1 and index 1 holds file2; this order decides precedence.
     */
    private final IMPropsConfigReader[] m_content = new IMPropsConfigReader[2];
    
    public DualPropsConfigReader( String file1, String file2 ) {
        m_content[0] = new IMPropsConfigReader( file1 );
        m_content[1] = new IMPropsConfigReader( file2 );
    }
    
    // returns 0 if any reader reports 0, else 1 if any reports 1, else 2
    public int checkAndLoad() {
        int ref = 2;
        for( final IMPropsConfigReader configReader : m_content ) {
            int result = configReader.checkAndLoad();
            if( result == 0 )
                ref = 0;
            else if( result == 1 &&
                    ref != 0 )
                ref = 1;
        }
        return ref;
    }
    
    public String getProperty( String name, String def ) {
        // Returns at the first reader that defines the name, so file1 wins; def is returned only
        // when neither reader defines it.
        checkAndLoad();
        for( final IMPropsConfigReader configReader : m_content ) {
            IMPropsConfiguration configuration =
                configReader.getConfiguration();
            Properties properties = configuration.getProperties();
            String property = properties.getProperty( name );
            if( property != null )
                return( property );
        }
        return(def);
    }
    
        
    public IMProperties getProperties() {
        checkAndLoad();
        IMProperties ret = new IMProperties();
        // Walks from the last reader to the first, so file1's entries are put in last and
        // overwrite file2's: a key found in both ends up with file1's value.
        for( int i = m_content.length; i > 0; ) {
            IMPropsConfiguration configuration =
                m_content[--i].getConfiguration();
            Properties properties = configuration.getProperties();
            ret.putAll( properties );
        }
        return( ret );
    }

}
